// Stand-in for the J2ME engine's ShaderInfo: the shader the float menu builds and saves.
package ru.playsoftware.j2meloader.config;

public class ShaderInfo {
    public String name;
    public String author;
    public String fragment;
    public String vertex;
    public String dir;

    public ShaderInfo(String name, String author) {
        this.name = name;
        this.author = author;
    }
}
