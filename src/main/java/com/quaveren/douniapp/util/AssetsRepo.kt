/*
 * Copies bundled templates and animation files from APK assets into app storage the first time
 * they are requested, and returns their file paths. Storage prefers the app-specific external
 * directory and falls back to a folder under internal filesDir when that returns null. Targets are
 * copied only when they do not exist yet, so later calls reuse files already on disk. The template
 * list parsed from the config file is cached in memory.
 */
package com.quaveren.douniapp.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quaveren.douniapp.model.Template
import java.io.File

object AssetsRepo {

    private val TEMPLATE_FOLDER = "Template"
    private val ANIMATION_FOLDER = "Animation"
    private val CONFIG_FILE = "templates/config.json"
    /**
     * Filled by the first getTemplate call and reused for the rest of the process.
     */
    private var templates: List<Template>? = null

    fun getTemplate(context: Context): List<Template> {
        if (null == templates) {
            val json = context.assets.open(CONFIG_FILE).bufferedReader().use {
                it.readText()
            }
            templates = Gson().fromJson(json, object : TypeToken<List<Template>>() {}.type)
        }
        return templates!!
    }

    fun getTemplateParentFolder(context: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // internal fallback.
        var parentFolder = context.getExternalFilesDir(TEMPLATE_FOLDER)
        if (null == parentFolder) {
            parentFolder = File(context.filesDir, TEMPLATE_FOLDER)
            if (!parentFolder.exists()) {
                parentFolder.mkdirs()
            }
        }
        return parentFolder
    }

    fun getTemplateFolder(context: Context, template: Template): String {
        val parentFolder = getTemplateParentFolder(context)
        val folder = File(parentFolder, template.folder)
        // Only existence is checked, so an existing folder is returned without being copied again.
        if (!folder.exists()) {
            // The asset source sits beside the config file: "templates/config.json" gives
            // "templates", so a template with folder "x" copies from "templates/x".
            AssetsUtils.copyDirFromAssets(context, "${CONFIG_FILE.substringBeforeLast("/")}/${template.folder}", folder.path)
        }
        return folder.path
    }

    fun getAnimationParentFolder(context: Context): File {
        var parentFolder = context.getExternalFilesDir(ANIMATION_FOLDER)
        if (null == parentFolder) {
            parentFolder = File(context.filesDir, ANIMATION_FOLDER)
            if (!parentFolder.exists()) {
                parentFolder.mkdirs()
            }
        }
        return parentFolder
    }

    fun getAnimationPath(context: Context, anim: Animation): String {
        val parentFolder = getAnimationParentFolder(context)
        val file = File(parentFolder, anim.file)
        if (!file.exists()) {
            // For example, DROP copies "animations/drop.json" to drop.json inside the parent
            // folder.
            AssetsUtils.copyFileFromAssets(context, "animations/${anim.file}", file.path)
        }
        return file.path
    }
}
