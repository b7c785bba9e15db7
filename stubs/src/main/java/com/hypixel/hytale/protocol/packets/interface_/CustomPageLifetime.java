// Stand-in for the game server's API (stubs/): only what the plugin calls, doing the real work.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime { CanDismiss }
