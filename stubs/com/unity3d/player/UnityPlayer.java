// Stand-in for the Unity engine's UnityPlayer, only so the plug-in compiles and runs here; Unity
// brings the real class, and the jar leaves this one out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
