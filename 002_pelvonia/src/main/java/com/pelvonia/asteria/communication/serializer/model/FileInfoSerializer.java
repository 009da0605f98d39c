/*
 * Builds a FileInfo from a JSON object with a plain Gson instance after removing any "_depth"
 * entry. It then replaces the decoded VersionStatus with the instance that
 * VersionStatus.getInstance returns for the same name. Only the deserializing direction is
 * provided.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;

import java.lang.reflect.Type;

/**
 * deserializer for the fileinfo
 *
 */
public class FileInfoSerializer implements JsonDeserializer<FileInfo> {

    /**
     * This is a new Gson with no registered adapters, so FileInfo is bound field by field through
     * reflection and this deserializer is not invoked again.
     */
    private Gson _gson = new Gson();

    /* (non-Javadoc)
     * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
     */
    @Override
    public FileInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // The cast throws ClassCastException for arrays, primitives or JSON null. The removal
        // below also changes the caller's JsonObject.
        JsonObject object = (JsonObject) json;

        if (object.has("_depth")) {
            object.remove("_depth");
        }

        // "_depth" has already been removed, so Gson cannot map it onto a FileInfo field.
        FileInfo info = this._gson.fromJson(object, FileInfo.class);
        // simulates "interning" of field objects
        VersionStatus versionStatus = info.getVersionStatus();
        if (versionStatus != null) {
            // Gson creates a fresh VersionStatus. Looking it up again by name swaps in the shared
            // instance, as the comment above describes.
            info.setVersionStatus(VersionStatus.getInstance(versionStatus.getName()));
        }
        return info;
    }

}
