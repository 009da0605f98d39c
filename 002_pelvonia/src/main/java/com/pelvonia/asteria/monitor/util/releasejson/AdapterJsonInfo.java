/*
 * Release entry for an adapter, adding a multilingual display name and an adapter category. The
 * category enum maps to lowercase JSON strings through SerializedName, and its toString returns
 * that string. When the JSON gave no category, getAdapterType derives one from the folder name.
 * isTypeCorrect accepts only ADAPTER entries.
 */
package com.pelvonia.asteria.monitor.util.releasejson;

import com.google.gson.annotations.SerializedName;

/**
 * アダプタリリース情報
 */
public class AdapterJsonInfo extends ReleaseJsonInfo {

    // 表示名
    private MultilingualString displayName;

    // アダプタタイプ
    private AdapterType adapterType;

    public static enum AdapterType {
        @SerializedName("option")
        OPTION,
        @SerializedName("internal")
        INTERNAL,
        @SerializedName("third-party")
        THIRD_PARTY,
        @SerializedName("experimental")
        EXPERIMENTAL;

        @Override
        public String toString() {
            String result = null;
            try {
                // Looks up the constant's field by name to read its annotation, so THIRD_PARTY
                // prints as third-party; a failed lookup returns null.
                result = AdapterType.class.getField(this.name()).getAnnotation(SerializedName.class).value();
            } catch (NoSuchFieldException | SecurityException e) {
            }
            return result;
        }
    }

    public AdapterJsonInfo() {
        // Nothing
    }

    public AdapterType getAdapterType() {
        if (adapterType == null) {
            // A name such as CoreComponents gives INTERNAL and anything else gives OPTION; the
            // result is stored, so later calls skip this check.
            if (this.getName().endsWith("Components")) {
                adapterType = AdapterType.INTERNAL;
            } else {
                adapterType = AdapterType.OPTION;
            }
        }
        return adapterType;
    }

    public void setAdapterType(AdapterType adapterType) {
        this.adapterType = adapterType;
    }

    public MultilingualString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(MultilingualString displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean isTypeCorrect() {
        return getType() == Type.ADAPTER;
    }
}
