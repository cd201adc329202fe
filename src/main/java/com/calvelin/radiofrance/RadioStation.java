package com.calvelin.radiofrance;

import unnamed.ml;

public class RadioStation {
    @ml(a = "name")
    public String name = "";
    @ml(a = "logo")
    public String logoUrl = "";
    @ml(a = "url")
    public String streamUrl = "";
    @ml(a = "category")
    public String category = "";
    @ml(a = "type")
    public int type = 0;

    /**
     * No annotation, unlike the fields above.
     */
    public int favourite;

    public String getCategory() {
        // Null, empty and blank categories all become "Others".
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
                // Longer than 26 characters: cut to 25, trimmed, then ".." added.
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
