// Stand-in for Brigadier's Message (Brigadier is not served here): text carried by a command error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
