package com.ellerel.uid;

/**
 * Products that generate DICOM UIDs; the id is the UID component under the organisation root.
 */
public enum Product {
    MEDDREAM_SENDTOPACS(12);

    public final int id;

    Product(int id) {
        this.id = id;
    }
}
