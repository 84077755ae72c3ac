/*
 * Holds one order row: an int jenis and three strings. getText(1) gives status, getText(2) gives
 * tujuan, and any other index gives durasi.
 */
package com.dalvabex.kijek.foodLibs;

public class orderListItemView {
    private String status;
    private String tujuan;
    private String durasi;
    private int jenis;
    public orderListItemView(int jenis,String status, String tujuan, String durasi) {
        this.jenis = jenis;
        this.status = status;
        this.tujuan = tujuan;
        this.durasi = durasi;
    }
    public String getText(int get) {
        return  get == 1 ? status : get == 2 ? tujuan : durasi;
    }
    public int getJenis() {
        return jenis;
    }
}
