/*
 * Feeds a RecyclerView with a mixed list of radio stations and native ads, and picks one of four
 * row layouts from the layout style (0 big, 1 list) and theme (0 dark, 1 light) set at
 * construction. getItemViewType marks each UnifiedNativeAd as type 1 and everything else as 0.
 * onCreateViewHolder inflates the matching ad or station layout, and onBindViewHolder casts item
 * and holder by that same type before handing off to bindNativeAd or bindRow. Station rows are
 * highlighted when their stream URL matches the "station_url" preference read through RadioUtils.
 * Logos load through Picasso, falling back to the name or a colored initial, and getSectionName
 * supplies the fast-scroll label.
 */
package com.calvelin.radiofrance;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Random;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

class RadioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * Display width in pixels, read once in the constructor and used only to size the ad media
     * view in the big layout.
     */
    private int screenWidth;
    private final Context context;
    /**
     * Held by reference; binding casts by view type, so entries must be RadioStation or
     * UnifiedNativeAd, and any other object gets type 0 and fails the RadioStation cast.
     */
    private ArrayList<Object> items;
    private int layoutStyle; //0 : big layout, 1: list layout
    private int theme; //0 : dark theme, 1: light theme
    /**
     * Twelve fallback tile colors, indexed by randomInRange(0, 12), which yields 0 through 11, so
     * every entry is reachable.
     */
    private String[] colors = {"#d500f9", "#f44336", "#31b048", "#c51162",
            "#6200ee", "#03dac5", "#ffde03", "#0336ff",
            "#2196f3", "#ff9800", "#546e7a", "#69f0ae"};

    public RadioListAdapter(Context context, ArrayList<Object> items, int layoutStyle, int theme) {
        this.context = context;
        this.items = items;
        this.layoutStyle = layoutStyle;
        this.theme = theme;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The context must be an Activity for this cast; the width is taken here once and is not
        // refreshed later.
        WindowManager windowManager = ((Activity) this.context).getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
    }

    /**
     * Returns a value in [min, max); if max is not greater than min, nextInt throws and the caught
     * exception leaves the result at 1.
     */
    private int randomInRange(int min, int max) {
        int result = 1;

        try {
            final Random rand = new Random();
            result = rand.nextInt(max - min) + min;
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 means a native ad row and 0 a station row; onCreateViewHolder and
        // onBindViewHolder both branch on these values.
        return items.get(position) instanceof UnifiedNativeAd ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 1) {
            // The final else covers layoutStyle 1 with theme 1 and also any other combination of
            // values. The int given to AdViewHolder mirrors layoutStyle, so the views registered
            // there match what bindNativeAd fills.
            if (layoutStyle == 0 && theme == 0) {
                View adLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_native_ad, parent, false);
                holder = new AdViewHolder(adLayout, 0);
            } else if (layoutStyle == 1 && theme == 0) {
                View adLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_native_ad_list, parent, false);
                holder = new AdViewHolder(adLayout, 1);
            } else if (layoutStyle == 0 && theme == 1) {
                View adLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_native_ad_white, parent, false);
                holder = new AdViewHolder(adLayout, 0);
            } else {
                View adLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_native_ad_list_white, parent, false);
                holder = new AdViewHolder(adLayout, 1);
            }
        } else {
            // Same four-way choice as for ads; every station layout uses RadioViewHolder, and
            // bindRow chooses which of its views to fill by layoutStyle.
            if (layoutStyle == 0 && theme == 0) {
                View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_radio_row, parent, false);
                holder = new RadioViewHolder(rowView);
            } else if (layoutStyle == 1 && theme == 0) {
                View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_radio_row_list, parent, false);
                holder = new RadioViewHolder(rowView);
            } else if (layoutStyle == 0 && theme == 1) {
                View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_radio_row_white, parent, false);
                holder = new RadioViewHolder(rowView);
            } else {
                View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_radio_row_list_white, parent, false);
                holder = new RadioViewHolder(rowView);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Deriving the type again from the item keeps the casts below consistent with the holder
        // created for this position.
        if (getItemViewType(position) != 1) {
            RadioStation station = (RadioStation) items.get(position);
            RadioViewHolder vh = (RadioViewHolder) holder;
            bindRow(station, vh);
        } else {
            UnifiedNativeAd nativeAd = (UnifiedNativeAd) items.get(position);
            AdViewHolder adHolder = (AdViewHolder) holder;
            UnifiedNativeAdView adView = adHolder.getAdView();
            bindNativeAd(nativeAd, adView);
        }
    }

    /**
     * Replaces the list reference only; no change notification is sent from here.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    private void bindNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        TextView headlineView = (TextView) adView.getHeadlineView();
        headlineView.setText(nativeAd.getHeadline());

        // List layout fills body and icon; with no icon the view is made INVISIBLE, so it still
        // takes up its space.
        if (layoutStyle == 1) {
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            NativeAd.Image icon = nativeAd.getIcon();
            if (icon == null) {
                adView.getIconView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) adView.getIconView())
                        .setImageDrawable(icon.getDrawable());

                adView.getIconView().setVisibility(View.VISIBLE);
            }
        } else {
            // Big layout sizes the media view from the screen width at a 3:2 ratio; for example, a
            // width of 1080 gives (980 / 4) - 35 = 210 high and 210 * 3 / 2 = 315 wide.
            int height = ((screenWidth - 100) / 4) - 35;
            adView.getMediaView().getLayoutParams().height = height;
            adView.getMediaView().getLayoutParams().width = height * 3 / 2;
        }

        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Called after every asset view is filled, so the ad is attached to a fully populated
        // view.
        adView.setNativeAd(nativeAd);
    }

    private void bindRow(final RadioStation entity, final RadioViewHolder holder) {
        // Read on every bind; when nothing is stored the getter returns null and the row gets the
        // normal background.
        String strStationUrl = RadioUtils.getStringPref(MyApplication.getContext(), "station_url");
        if (strStationUrl != null && entity.streamUrl.equals(strStationUrl)) {
            if (layoutStyle == 1) {
                holder.rowLayout.setBackgroundResource(R.drawable.btn_green_list);
            } else {
                holder.rowLayout.setBackgroundResource(R.drawable.btn_green);
            }
        } else {
            // As in onCreateViewHolder, the final else also catches any value pair outside the
            // other three.
            if (layoutStyle == 0 && theme == 0) {
                holder.rowLayout.setBackgroundResource(R.drawable.btn_black_big);
            } else if (layoutStyle == 1 && theme == 0) {
                holder.rowLayout.setBackgroundResource(R.drawable.btn_black_list);
            } else if (layoutStyle == 0 && theme == 1) {
                holder.rowLayout.setBackgroundResource(R.drawable.btn_white_big);
            } else {
                holder.rowLayout.setBackgroundResource(R.drawable.btn_white_list);
            }
        }

        // Big layout shows the name first and swaps in the logo only after Picasso reports
        // success, so an empty URL or a failed load leaves the name visible.
        if (layoutStyle == 0) {
            holder.nameText.setText(entity.name.trim());
            if (entity.logoUrl.trim().equals("")) {
                holder.nameText.setVisibility(View.VISIBLE);
                holder.logoImage.setVisibility(View.INVISIBLE);
            } else {
                holder.logoImage.setVisibility(View.INVISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);

                Picasso.with(context)
                        .load(entity.logoUrl.trim())
                        .fit()
                        .into(holder.logoImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.logoImage.setVisibility(View.VISIBLE);
                                holder.nameText.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError() {
                                holder.logoImage.setVisibility(View.INVISIBLE);
                                holder.nameText.setVisibility(View.VISIBLE);
                            }
                        });
            }
        } else {
            holder.nameText.setText(entity.name.trim());
            holder.categoryText.setText(entity.getCategory());
            // List layout: with no logo URL, or when loading fails, a colored tile with the
            // uppercased first letter of the name stands in for the image.
            if (entity.logoUrl.trim().equals("")) {
                holder.logoLayout.setVisibility(View.VISIBLE);
                holder.logoImage.setVisibility(View.INVISIBLE);
                // The color is drawn anew on each bind, so the same station can show a different
                // color when its row is bound again.
                int random = randomInRange(0, 12);
                holder.logoLayout.setBackgroundColor(Color.parseColor(colors[random]));
                // Guards the substring call against a name that is empty after trimming.
                if (entity.name.trim().length() > 0) {
                    holder.logoText.setText(entity.name.trim().substring(0, 1).toUpperCase());
                }
            } else {
                // Unlike the big layout, the image is shown at once while loading and is replaced
                // by the tile only on error.
                holder.logoLayout.setVisibility(View.INVISIBLE);
                holder.logoImage.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(entity.logoUrl.trim())
                        .fit()
                        .into(holder.logoImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.logoLayout.setVisibility(View.INVISIBLE);
                                holder.logoImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                                holder.logoLayout.setVisibility(View.VISIBLE);
                                holder.logoImage.setVisibility(View.INVISIBLE);
                                int random = randomInRange(0, 12);
                                holder.logoLayout.setBackgroundColor(Color.parseColor(colors[random]));
                                if (entity.name.trim().length() > 0) {
                                    holder.logoText.setText(entity.name.trim().substring(0, 1).toUpperCase());
                                }
                            }
                        });
            }
        }
    }

    /**
     * Empties the same list object the caller passed in, so the caller's list is cleared as well.
     */
    public void clearItems() {
        if (this.items != null) {
            this.items.clear();
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Label is the first character of the trimmed station name, "N/A" for a blank name and "Ad"
     * for native ads; for example, " Jazz FM" gives "J".
     */
    @Override
    public String getSectionName(int position) {
        Object entity = items.get(position);
        String strName;
        if (entity instanceof RadioStation) {
            strName = ((RadioStation) entity).name.trim();
            if (strName.equals("")) {
                return "N/A";
            }

            strName = strName.substring(0, 1);
        } else {
            strName = "Ad";
        }

        return strName;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Object> getItems() {
        return items;
    }

    /**
     * Destroys the native ads held in the list.
     */
    public void destroy() {
        // Only UnifiedNativeAd entries are destroyed, and they stay in the list after this call.
        for (Object item : items) {
            if (item instanceof UnifiedNativeAd) {
                ((UnifiedNativeAd) item).destroy();
            }
        }
    }

    /**
     * Registers the inflated layout's child views with its UnifiedNativeAdView; style 0 matches
     * bindNativeAd's layoutStyle 0 branch and style 1 its list branch.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        private UnifiedNativeAdView adView;

        AdViewHolder(View view, int style) {
            super(view);
            adView = view.findViewById(R.id.ad_view);

            if (style == 0) {
                // Big layouts show the ad's media view.
                adView.setMediaView(adView.findViewById(R.id.ad_media));
            } else {
                // List layouts show the icon and body instead.
                adView.setIconView(adView.findViewById(R.id.ad_logo));
                adView.setBodyView(adView.findViewById(R.id.ad_body));
            }

            // Headline and call to action are registered in both styles because bindNativeAd sets
            // them unconditionally.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        }

        public UnifiedNativeAdView getAdView() {
            return adView;
        }
    }

    /**
     * Caches the row's child views; bindRow uses rowLayout, nameText and logoImage in both
     * layouts, and categoryText, logoLayout and logoText only in the list layout.
     */
    private class RadioViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView logoImage;
        private TextView categoryText;
        private RelativeLayout rowLayout;
        private LinearLayout logoLayout;
        private TextView logoText;

        RadioViewHolder(View view) {
            super(view);
            logoImage = view.findViewById(R.id.img_logo);
            nameText = view.findViewById(R.id.txt_name);
            categoryText = view.findViewById(R.id.txt_category);
            rowLayout = view.findViewById(R.id.layout_row);
            logoLayout = view.findViewById(R.id.layout_logo);
            logoText = view.findViewById(R.id.txt_logo);
        }
    }
}
