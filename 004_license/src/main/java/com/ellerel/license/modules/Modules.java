package com.ellerel.license.modules;

/**
 * License modules. The id matches the "id" entry of a module in the license.
 */
public enum Modules {
    MIST(1, "MIST"),
    LITE(2, "Lite"),
    PAY_PER_STUDY(3, "Pay per study"),
    REPORT(4, "Report"),
    VET(5, "Vet"),
    M3D(6, "3D"),
    MOSAIC(7, "Mosaic"),
    MOSAIC_PREMIUM(8, "Mosaic premium");

    private final int id;
    private final String name;

    Modules(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
