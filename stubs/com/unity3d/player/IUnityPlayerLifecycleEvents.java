// Stand-in for the Unity engine's lifecycle callback interface (no registry serves Unity).
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
