/*
 * Release entry for a patch, adding an id, a multilingual name and description, and an applied
 * flag. ReleaseJsonUtil sets the flag from the folder each entry was read from and merges entries
 * by getPatchName. isTypeCorrect accepts only PATCH entries.
 */
package com.pelvonia.asteria.monitor.util.releasejson;

/**
 * パッチリリース情報
 */
public class PatchJsonInfo extends ReleaseJsonInfo {

    // パッチ適用情報
    private PatchInformation patchInformation;

    /**
     * パッチ適用マーク
     * falseは未適用、trueは適用済み
     */
    private boolean isApplied;

    public PatchJsonInfo() {
        // Nothing
    }

    public PatchInformation getPatchInformation() {
        return patchInformation;
    }

    public void setPatchInformation(PatchInformation patchInformation) {
        this.patchInformation = patchInformation;
    }

    @Override
    public boolean isTypeCorrect() {
        return getType() == Type.PATCH;
    }

    public boolean isApplied() {
        return isApplied;
    }

    public void setApplied(boolean isApplied) {
        this.isApplied = isApplied;
    }

    public String getPatchName() {
        // Needs patchInformation and its name to be present; returns the ja text, or an empty
        // string when the name has none.
        return getPatchInformation().getName().getValue("ja");
    }

    public static class PatchInformation{
        private String id;
        private MultilingualString name;
        private MultilingualString description;

        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public MultilingualString getName() {
            return name;
        }
        public void setName(MultilingualString name) {
            this.name = name;
        }
        public MultilingualString getDescription() {
            return description;
        }
        public void setDescription(MultilingualString description) {
            this.description = description;
        }

    }
}
