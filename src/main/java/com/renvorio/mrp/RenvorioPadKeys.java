/*
 * A fixed table of pad buttons. Each Def pairs the id a layout names with the label offered in the
 * add-button list and the MRP key code it sends. byId resolves an id by a linear search over ALL,
 * whose order is also the order of that list.
 */
package com.renvorio.mrp;

/** The buttons a RenvorioPad layout may name, with the MRP key code each one sends. */
public final class RenvorioPadKeys {

    public static final class Def {
        final String id;
        final String label;
        /** MRP code; -1 for the d-pad and joystick, which send the direction codes 12-15. */
        final int keyCode;
        final boolean dpad;
        /**
         * In this table, dpad and stick are never both true, and plain keys have neither.
         */
        final boolean stick;

        Def(String id, String label, int keyCode, boolean dpad, boolean stick) {
            this.id = id;
            this.label = label;
            this.keyCode = keyCode;
            this.dpad = dpad;
            this.stick = stick;
        }
    }

    /**
     * Order matters: the add-button dialog maps its row index straight into this array. Ids must
     * stay unique, because byId returns the first match.
     */
    static final Def[] ALL = {
            key("choice", "左软", 17), key("back", "右软", 18), key("ok", "OK", 20),
            key("up", "上", 12), key("down", "下", 13), key("left", "左", 14), key("right", "右", 15),
            key("num0", "0", 0), key("num1", "1", 1), key("num2", "2", 2), key("num3", "3", 3),
            key("num4", "4", 4), key("num5", "5", 5), key("num6", "6", 6), key("num7", "7", 7),
            key("num8", "8", 8), key("num9", "9", 9), key("star", "*", 10), key("pound", "#", 11),
            key("a", "A", 24), key("b", "B", 25),
            new Def("dpad", "十字", -1, true, false), new Def("joystick", "摇杆", -1, false, true),
    };

    private RenvorioPadKeys() {}

    private static Def key(String id, String label, int code) {
        return new Def(id, label, code, false, false);
    }

    /** null for an unknown id. */
    public static Def byId(String id) {
        // Compares each stored id with the argument, so a null id matches nothing and also yields
        // null.
        for (Def d : ALL) if (d.id.equals(id)) return d;
        return null;
    }
}
