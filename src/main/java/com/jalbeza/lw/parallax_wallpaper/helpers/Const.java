package com.jalbeza.lw.parallax_wallpaper.helpers;

public interface Const {

    //IAB subscriptions
    String[] IAB_Subs = {"sub_30_reg", "sub_year_reg"};

    //IAB in-app items
    String[] IAB_Items = {"lifetime"};
}
