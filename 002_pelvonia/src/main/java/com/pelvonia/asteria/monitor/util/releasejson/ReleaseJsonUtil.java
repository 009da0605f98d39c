/*
 * Finds and parses release.json files under the product's update and archive folders into
 * ReleaseJsonInfo subclasses. Each read walks a folder tree with Files.walkFileTree and parses
 * each matching file with the Gson from getGson. It drops entries whose isTypeCorrect is false or
 * whose build is below a given build, and stamps each kept entry with its file creation time.
 * readReleaseJsonPatch reads two folders and merges them by patch name, letting the applied copy
 * win. getVersionJsons is a separate walk that keeps only base releases newer than a given
 * version.
 */
package com.pelvonia.asteria.monitor.util.releasejson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * リリースJSON情報を取得するクラス
 */
public class ReleaseJsonUtil {
    // パッチフォルダ
    private static final String UPDATES_FOLDER_PATCH = "patch";

    // アダプタフォルダ
    private static final String UPDATES_FOLDER_ADAPTER = "adapter";

    // JSONファイル名
    public static final String FILE_RELEASE_JSON = "release.json";

    /**
     * 現在の該当バージョンでリリースされたインストールのJSONリストを取得する
     * @return インストールされたJSONリスト
     * @throws IOException I/Oエラー
     */
    public static List<AdapterJsonInfo> readReleaseJsonInstalledAdapters() throws IOException {
        // No build filter here; the unchecked cast matches the clazz passed in.
        Path folder = Paths.get(PathManager.getSystemUpdatesPath(), ProductInfo.getVersion(1), UPDATES_FOLDER_ADAPTER);
        return (List<AdapterJsonInfo>) readReleaseJsonToList(folder, AdapterJsonInfo.class);
    }

    /**
     * 現在の該当バージョンでリリースされたダウンロードのJSONリストを取得する
     * @return ダウンロードされたJSONリスト
     * @throws IOException I/Oエラー
     */
    public static List<AdapterJsonInfo> readReleaseJsonDownloadedAdapters() throws IOException {
        // Any release.json in this archive folder whose type is adapter is included; patch entries
        // there are dropped by isTypeCorrect.
        Path folder = Paths.get(PathManager.getSystemArchivesPath(), ProductInfo.getVersion(1));
        return (List<AdapterJsonInfo>) readReleaseJsonToList(folder, AdapterJsonInfo.class);
    }

    /**
     * 未適用と適用済みのパッチJSONリストを取得する
     * @return パッチJSONリスト
     * @throws IOException I/Oエラー
     */
    public static List<PatchJsonInfo> readReleaseJsonPatch() throws IOException {
        // 適用していないパッチリストを取得
        Path tempFolder = Paths.get(PathManager.getSystemArchivesPath(), ProductInfo.getVersion(1));

        // 適用しているパッチリストを取得
        Path applyFolder = Paths.get(PathManager.getSystemUpdatesPath(), ProductInfo.getVersion(1), UPDATES_FOLDER_PATCH);
        // Patches whose build string sorts below this one are left out of both lists.
        String build = ProductInfo.getVersion(2);

        List<PatchJsonInfo> tempPatches = (List<PatchJsonInfo>) readReleaseJsonToList(tempFolder, PatchJsonInfo.class, build);
        List<PatchJsonInfo> applyPatches = (List<PatchJsonInfo>) readReleaseJsonToList(applyFolder, PatchJsonInfo.class, build);
        Map<String, PatchJsonInfo> allPatchMap = new HashMap<>();

        // マージ
        tempPatches.stream().forEach(info -> {
            info.setApplied(false);
            // Keyed by the ja name, so two archived entries with the same name keep only the one
            // visited last.
            allPatchMap.put(info.getPatchName(), info);
        });
        // Applied patches are merged second, so they replace an archived entry of the same name:
        // archive A and B plus applied B give A unapplied and B applied.
        applyPatches.stream().forEach(info -> {
            info.setApplied(true);
            allPatchMap.put(info.getPatchName(), info);
        });

        // The HashMap has no order of its own, so this sort alone fixes the output order.
        return allPatchMap.entrySet().stream() // パッチリストをパッチ名の昇順にする
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getValue())
                .collect(Collectors.toList());
    }

    /**
     * Jsonを取得する
     * @param path フォルダパス
     * @param clazz 変換するクラス
     * @return すべてのフォルダのJSONのリスト
     * @throws IOException I/Oエラー
     */
    public static List<? extends ReleaseJsonInfo> readReleaseJsonToList(Path path, Class<? extends ReleaseJsonInfo> clazz) throws IOException {
        // A null build turns the build filter off.
        return readReleaseJsonToList(path, clazz, null);
    }

    /**
     * 最新のビルドより低いの場合はreleaseJsonを特定にせずに、取得しない
     * @param path フォルダパス
     * @param clazz 変換するクラス
     * @param build ビルド
     * @return すべてのフォルダのJSONのリスト
     * @throws IOException I/Oエラー
     */
    public static List<? extends ReleaseJsonInfo> readReleaseJsonToList(Path path, Class<? extends ReleaseJsonInfo> clazz, String build) throws IOException {
        List<ReleaseJsonInfo> list = new ArrayList<>();
        // A missing folder gives an empty, modifiable list rather than an exception.
        if (!Files.exists(path)) {
            return list;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // Matching uses endsWith at any depth, so any file name ending in release.json
            // qualifies.
            if (file.getFileName().toString().endsWith(FILE_RELEASE_JSON)) {
                // A new Gson is built for each file; an exception from fromJson ends the walk and
                // reaches the caller.
                ReleaseJsonInfo jsonInfo = getGson().fromJson(
                        new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                        clazz);
                    if (!jsonInfo.isTypeCorrect()) {
                        return FileVisitResult.CONTINUE;
                    }
                    // build が設定されている場合にリリースのビルドが前に設定したビルドより低い場合は登録しない
                    if (build != null && build.compareTo(jsonInfo.getBuild()) > 0) {
                        // Builds compare as strings, so with a filter of 20 a release build of 19
                        // is skipped and so is 100, since 2 sorts after 1.
                        return FileVisitResult.CONTINUE;
                    }
                    // creationTime may be an implementation-specific default where the file system
                    // keeps no creation time.
                    jsonInfo.setFileDate(getStringFromFileTime(attrs.creationTime()));
                    list.add(jsonInfo);
                }
                return FileVisitResult.CONTINUE;
            }
        });
        // Entries follow the walk order chosen by the file system.
        return list;
    }

    /**
     * Converts to the system time zone and drops sub-second digits, giving ZonedDateTime.toString
     * text with offset and zone ID.
     */
    private static String getStringFromFileTime(FileTime ft) {
        return ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(ft.toMillis()), ZoneId.systemDefault())
                .truncatedTo(ChronoUnit.SECONDS)
                .toString();
    }

    /**
     * フォルダからJsonをVersionJsonInfo対応でJsonを取得する
     * @param root 検索するフォルダ
     * @param currentBaseVersion 現在のベースバージョン
     * @return 現在のベースバージョンより新しいベースリリースのリスト
     * @throws IOException I/Oエラー
     */
    public static List<VersionJsonInfo> getVersionJsons(Path root, String currentBaseVersion) throws IOException {
        List<VersionJsonInfo> list = new ArrayList<>();
        // The root is not checked first; if it is missing, SimpleFileVisitor.visitFileFailed
        // rethrows the IOException to the caller.
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Needs the exact name release.json, and applies neither isTypeCorrect nor a build
                // filter.
                if (file.getFileName().toString().equals(FILE_RELEASE_JSON)) {
                    VersionJsonInfo info = getGson().fromJson(
                                new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                                VersionJsonInfo.class);
                    // Keeps only base releases whose version is above currentBaseVersion.
                    if(info.isBase() && info.isLater(currentBaseVersion)) {
                        list.add(info);
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return list;
    }

    public static Gson getGson() {
        // With a null language the serializer writes the ja text.
        return getGson(null);
    }

    public static Gson getGson(String lang) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Both registrations target MultilingualString and each covers one direction, so parsing
        // takes either JSON form and writing uses lang.
        gsonBuilder.registerTypeAdapter(ReleaseJsonInfo.MultilingualString.class, new ReleaseJsonInfo.MultilingualString.MultilingualStringDeserializer());
        gsonBuilder.registerTypeAdapter(ReleaseJsonInfo.MultilingualString.class, new ReleaseJsonInfo.MultilingualString.MultilingualStringSerializer(lang));
        return gsonBuilder.create();
    }
}
