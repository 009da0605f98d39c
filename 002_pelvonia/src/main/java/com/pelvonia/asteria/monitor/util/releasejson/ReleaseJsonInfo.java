/*
 * Holds the fields shared by every release.json entry: folder name, numeric version, build, type,
 * multilingual dates and texts, and update notes grouped by area; Gson fills it straight from the
 * file. Subclasses narrow which entries count through isTypeCorrect, which ReleaseJsonUtil checks
 * after parsing. MultilingualString keeps text per language key and falls back to the ja entry.
 * Its nested deserializer accepts either a language object or a plain string, and its serializer
 * writes one string in a chosen language. fileDate is filled from the file system after parsing,
 * not from JSON.
 */
package com.pelvonia.asteria.monitor.util.releasejson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * リリース情報
 */
public class ReleaseJsonInfo {
    /**
     * フォルダ名
     */
    private String name;

    /**
     * バージョン
     */
    private Integer version;

    /**
     * ビルド
     */
    private String build;

    /**
     * 適用可能バージョン条件
     */
    private String expireVersion;

    /**
     * リリース日
     */
    private MultilingualString releaseDate;

    /**
     * リリースタイプ
     */
    private Type type;

    /**
     * リリース者
     */
    private MultilingualString releaseBy;

    /**
     * 説明
     */
    private MultilingualString description;

    /**
     * 更新内容（新機能）
     */
    private List<UpdateNotes> newFeatures;

    /**
     * 更新内容（変更）
     */
    private List<UpdateNotes> changes;

    /**
     * 更新内容（不具合修正）
     */
    private List<UpdateNotes> fixes;

    /**
     * ファイル日付
     */
    private transient String fileDate;

    /**
     * Gson maps each constant to and from the lowercase string in its SerializedName, so a type
     * value of patch becomes PATCH; a string matching no constant deserializes to null.
     */
    public enum Type {
        @SerializedName("base")
        BASE,
        @SerializedName("patch")
        PATCH,
        @SerializedName("adapter")
        ADAPTER;
    }

    /**
     * Gson uses this no-argument constructor, so fields hold Java defaults until the JSON values
     * are set.
     */
    public ReleaseJsonInfo() {
        // Nothing
    }

    /**
     * version goes through Integer.valueOf, so 04 is stored as 4 and a non-numeric string such as
     * 4a throws NumberFormatException here.
     */
    public ReleaseJsonInfo(String name, String version,
            String build) {
        this.name = name;
        this.version = Integer.valueOf(version);
        this.build = build;
    }

    /**
     * このリリースがベースリリースかどうか
     * @return trueはベースリリース、falseは以外のリリース
     */
    public boolean isBase() {
        // A file with no type field leaves type null, which counts as not base.
        return getType() == Type.BASE;
    }

    /**
     * フォルダ名設定
     * @param name フォルダ名
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * フォルダ名取得
     * @return フォルダ名
     */
    public String getName() {
        return name;
    }

    /**
     * リリース日取得
     * @return リリース日
     */
    public MultilingualString getReleaseDate() {
        return releaseDate;
    }

    /**
     * リリース日設定
     * @param releaseDate リリース日
     */
    public void setReleaseDate(MultilingualString releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * リリース者取得
     * @return リリース者
     */
    public MultilingualString getReleaseBy() {
        return releaseBy;
    }

    /**
     * リリース者設定
     * @param releaseBy リリース者
     */
    public void setReleaseBy(MultilingualString releaseBy) {
        this.releaseBy = releaseBy;
    }

    /**
     * 説明取得
     * @return 説明
     */
    public MultilingualString getDescription() {
        return description;
    }

    /**
     * 説明設定
     * @param description 説明
     */
    public void setDescription(MultilingualString description) {
        this.description = description;
    }

    /**
     * 適用可能バージョン条件
     * @return 適用可能バージョン条件
     */
    public String getExpireVersion() {
        return expireVersion;
    }

    /**
     * 適用可能バージョン条件
     * @param expireVersion 適用可能バージョン条件
     */
    public void setExpireVersion(String expireVersion) {
        this.expireVersion = expireVersion;
    }

    /**
     * 更新内容（新機能）　取得
     * @return 更新内容（新機能）
     */
    public List<UpdateNotes> getNewFeatures() {
        return newFeatures;
    }

    /**
     * 更新内容（新機能）　設定
     * @param newFeatures 更新内容（新機能）
     */
    public void setNewFeatures(List<UpdateNotes> newFeatures) {
        this.newFeatures = newFeatures;
    }

    /**
     * 更新内容（変更）　取得
     * @return 更新内容（変更）
     */
    public List<UpdateNotes> getChanges() {
        return changes;
    }

    /**
     * 更新内容（変更）　設定
     * @param changes 更新内容（変更）
     */
    public void setChanges(List<UpdateNotes> changes) {
        this.changes = changes;
    }

    /**
     * 更新内容（不具合修正）　取得
     * @return 更新内容（不具合修正）
     */
    public List<UpdateNotes> getFixes() {
        return fixes;
    }

    /**
     * 更新内容（不具合修正）　設定
     * @param fixes 更新内容（不具合修正）
     */
    public void setFixes(List<UpdateNotes> fixes) {
        this.fixes = fixes;
    }

    /**
     * ベースバージョン取得
     * @return バージョン
     */
    public String getVersion() {
        // Returns the Integer in decimal form, so JSON 5 gives 5; VersionJsonInfo.isLater parses
        // this string back.
        return version.toString();
    }

    /**
     * ビルド取得
     * @return ビルド
     */
    public String getBuild() {
        return build;
    }

    /**
     * ビルド設定
     * @param build ビルド
     */
    public void setBuild(String build) {
        this.build = build;
    }

    /**
     * タイプ取得
     * @return タイプ
     */
    public Type getType() {
        return type;
    }

    /**
     * 取得するリリース情報のタイプが正しいかどうか
     * @return 正しいの場合はtrue、正しくないの場合はfalse
     */
    public boolean isTypeCorrect() {
        // The base rule accepts any type; AdapterJsonInfo, PatchJsonInfo and VersionJsonInfo
        // override it, so readReleaseJsonToList skips files of another release type.
        return true;
    }

    /**
     * タイプ設定
     * @param type タイプ
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * ファイルベースの適用日付取得
     * 登録はできないようにtransient
     * @return 適用日付
     */
    public String getFileDate() {
        // Set by ReleaseJsonUtil from the file's creation time; because the field is transient,
        // Gson neither reads it from JSON nor writes it out.
        return fileDate;
    }

    /**
     * ファイルベースの適用日付設定
     * @param fileDate 適用日付
     */
    public void setFileDate(String fileDate) {
        this.fileDate = fileDate;
    }

    /**
     * One nullable list per JSON key; the set methods replace a list, while the add methods merge
     * more notes into it.
     */
    public static class UpdateNotes{
        private List<UpdateNote> adapter;
        private List<UpdateNote> flowservice;
        private List<UpdateNote> system;
        private List<UpdateNote> installer;
        private List<UpdateNote> generic;
        private List<UpdateNote> designer;
        private List<UpdateNote> sdk;

        public List<UpdateNote> getAdapter() {
            return adapter;
        }
        public void setAdapter(List<UpdateNote> adapter) {
            this.adapter = adapter;
        }
        /**
         * Null or empty input is ignored, so the field stays null if nothing is ever added;
         * otherwise a list is created on first use and notes are appended in order, e.g. two then
         * three leave five. If the field holds a list given to setAdapter, that same list is
         * extended.
         */
        public void addAdapter(List<UpdateNote> adapter) {
            if(adapter == null || adapter.size() == 0) {
                return;
            }
            if(this.adapter == null) {
                this.adapter = new ArrayList<>();
            }
            this.adapter.addAll(adapter);
        }
        public List<UpdateNote> getFlowservice() {
            return flowservice;
        }
        public void setFlowservice(List<UpdateNote> flowservice) {
            this.flowservice = flowservice;
        }
        /**
         * Same merge rule as addAdapter, for flowservice.
         */
        public void addFlowservice(List<UpdateNote> flowservice) {
            if(flowservice == null || flowservice.size() == 0) {
                return;
            }
            if(this.flowservice == null) {
                this.flowservice = new ArrayList<>();
            }
            this.flowservice.addAll(flowservice);
        }
        public List<UpdateNote> getSystem() {
            return system;
        }
        public void setSystem(List<UpdateNote> system) {
            this.system = system;
        }
        /**
         * Same merge rule as addAdapter, for system.
         */
        public void addSystem(List<UpdateNote> system) {
            if(system == null || system.size() == 0) {
                return;
            }
            if(this.system == null) {
                this.system = new ArrayList<>();
            }
            this.system.addAll(system);
        }
        public List<UpdateNote> getInstaller() {
            return installer;
        }
        public void setInstaller(List<UpdateNote> installer) {
            this.installer = installer;
        }
        /**
         * Same merge rule as addAdapter, for installer.
         */
        public void addInstaller(List<UpdateNote> installer) {
            if(installer == null || installer.size() == 0) {
                return;
            }
            if(this.installer == null) {
                this.installer = new ArrayList<>();
            }
            this.installer.addAll(installer);
        }
        public List<UpdateNote> getGeneric() {
            return generic;
        }
        public void setGeneric(List<UpdateNote> generic) {
            this.generic = generic;
        }
        /**
         * Same merge rule as addAdapter, for generic.
         */
        public void addGeneric(List<UpdateNote> generic) {
            if(generic == null || generic.size() == 0) {
                return;
            }
            if(this.generic == null) {
                this.generic = new ArrayList<>();
            }
            this.generic.addAll(generic);
        }
        public List<UpdateNote> getDesigner() {
            return designer;
        }
        public void setDesigner(List<UpdateNote> designer) {
            this.designer = designer;
        }
        /**
         * Same merge rule as addAdapter, for designer.
         */
        public void addDesigner(List<UpdateNote> designer) {
            if(designer == null || designer.size() == 0) {
                return;
            }
            if(this.designer == null) {
                this.designer = new ArrayList<>();
            }
            this.designer.addAll(designer);
        }
        public List<UpdateNote> getSdk() {
            return sdk;
        }
        public void setSdk(List<UpdateNote> sdk) {
            this.sdk = sdk;
        }
        /**
         * Same merge rule as addAdapter, for sdk.
         */
        public void addSdk(List<UpdateNote> sdk) {
            if(sdk == null || sdk.size() == 0) {
                return;
            }
            if(this.sdk == null) {
                this.sdk = new ArrayList<>();
            }
            this.sdk.addAll(sdk);
        }

    }

    /**
     * One note: an id plus a description that may come as a plain string or as a per-language
     * object.
     */
    public static class UpdateNote{
        private String id;
        private MultilingualString description;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public MultilingualString getDescription() {
            return description;
        }

        public void setDescription(MultilingualString description) {
            this.description = description;
        }
    }

    public static class MultilingualString {
        /**
         * Fallback key in getValue, and the key under which a plain string is stored.
         */
        public static final String DEFAULT_KEY = "ja";
        /**
         * Starts empty, so getValue returns an empty string until a value is added.
         */
        private Map<String, String> _map = new HashMap<>();

        public MultilingualString() {
            // Nothing
        }

        public MultilingualString(String value) {
            _map.put(DEFAULT_KEY, value);
        }

        /**
         * A later value for the same lang replaces the earlier one.
         */
        public void addValue(String lang, String value) {
            _map.put(lang, value);
        }

        /**
         * Tries the requested language, then ja, then returns an empty string: with only en=Fix
         * stored, getValue(en) gives Fix and getValue(fr) gives an empty string; with ja=X and
         * en=Fix, getValue(fr) gives X. A null lang is accepted by HashMap and falls through to
         * ja.
         */
        public String getValue(String lang) {
            if (_map.containsKey(lang)) {
                return _map.get(lang);
            }else if (_map.containsKey(DEFAULT_KEY)) {
                return _map.get(DEFAULT_KEY);
            }else {
                return "";
            }
        }

        public static class MultilingualStringDeserializer implements JsonDeserializer<MultilingualString> {

            @Override
            public MultilingualString deserialize(final JsonElement json, final java.lang.reflect.Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
                // JSON null and arrays both end at the final return null.
                if (json != null && !json.isJsonNull()) {
                    if (json.isJsonObject()) {
                        JsonObject obj = json.getAsJsonObject();
                        MultilingualString ms = new MultilingualString();
                        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                            // Each member becomes one entry, so {ja:A, en:B} gives two; values are
                            // read as strings.
                            ms.addValue(entry.getKey(), entry.getValue().getAsString());
                        }
                        return ms;
                    } else if (json.isJsonPrimitive()) {
                        // A bare string such as Fix is stored under ja, so every language lookup
                        // returns it.
                        return new MultilingualString(json.getAsString());
                    }
                }
                return null;
            }

        }

        /**
         * Collapses the map to one string in _lang, so writing and re-reading keeps only that
         * value, now stored under ja.
         */
        public static class MultilingualStringSerializer implements JsonSerializer<MultilingualString> {
            private String _lang = null;

            /**
             * Package-private; ReleaseJsonUtil creates it with null when no language is chosen.
             */
            MultilingualStringSerializer(String lang) {
                _lang = lang;
            }

            @Override
            public JsonElement serialize(MultilingualString ms, java.lang.reflect.Type typeOfT, JsonSerializationContext context) {
                if (ms != null) {
                    // getValue applies the fallback, so a missing language writes the ja text or
                    // an empty string.
                    return new JsonPrimitive(ms.getValue(_lang));
                }
                return null;
            }
        }

    }

}
