/*
 * Station record filled by Gson from JSON keys name, logo, url, category and type, with helpers
 * that give a display category.
 */
package com.calvelin.radiofrance;

import com.google.gson.annotations.SerializedName;

public class RadioStation {
    @SerializedName("name")
    public String name = "";
    @SerializedName("logo")
    public String logoUrl = "";
    @SerializedName("url")
    public String streamUrl = "";
    @SerializedName("category")
    public String category = "";
    @SerializedName("type")
    public int type = 0;

    /**
     * Without an annotation Gson uses the field name. No default is given, so it starts at 0.
     */
    public int favourite;

    public String getCategory() {
        // A null or blank category becomes "Others". Otherwise the trimmed text is returned.
        String cat = "Others";
        if (category != null) {
            if (category.trim().equals(""))
                cat = "Others";
            else
                cat = category.trim();
        }
        return cat;
    }

    public String getShortCategory() {
        String cat = "Others";
        if (category != null) {
            if (category.trim().equals("")) {
                cat = "Others";
            } else {
                // A trimmed category over 26 characters keeps its first 25, trimmed again, plus
                // "..". So 30 characters become at most 27, while exactly 26 is kept whole.
                if (category.trim().length() > 26) {
                    cat = category.trim().substring(0, 25).trim() + "..";
                } else {
                    cat = category.trim();
                }
            }
        }
        return cat;
    }
}
