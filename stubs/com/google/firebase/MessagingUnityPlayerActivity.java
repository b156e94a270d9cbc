// Stand-in for Firebase's Unity messaging activity (part of the engine's Firebase plug-in, not
// served): the Unity player activity stand-in, nothing more.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
