package com.ralnorio.core;

/** A game handed to the engine; the launchers know only its display name. */
public class MrpFile {
    public final String name;

    public MrpFile(String name) {
        this.name = name;
    }
}
