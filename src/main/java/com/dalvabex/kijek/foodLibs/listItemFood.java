/*
 * Holds the six strings for one food item, which the food adapter reads by index to fill a row and
 * build its image address.
 */
package com.dalvabex.kijek.foodLibs;

public class listItemFood {
    private String namaWarung;
    private String namaMakanan;
    private String alamat;
    private String jarak;
    private String hargaMakanan;
    private String idxGambar;
    public listItemFood(String idx, String namaWarung, String namaMakanan, String alamat, String jarak, String hargaMakanan) {
        idxGambar = idx;
        this.namaWarung = namaWarung;
        this.namaMakanan = namaMakanan;
        this.alamat = alamat;
        this.jarak = jarak;
        this.hargaMakanan = hargaMakanan;

    }
    /**
     * 0 gives idxGambar, 1 namaWarung, 2 namaMakanan, 3 alamat and 4 jarak; any other index,
     * including 5 or a negative, gives hargaMakanan.
     */
    public String getText(int get) {
        return  get == 0 ? idxGambar: get == 1 ? namaWarung : get==2 ? namaMakanan : get == 3 ? alamat : get == 4 ? jarak : hargaMakanan;
    }
}
