/*
 * Installs a fixed map's .mca files into one dimension folder under the world, using the first
 * source that works: an external zip, then an external folder, then resources bundled on the
 * classpath. inject only builds the target folder and hands off to injectInto, which tries the
 * sources in that order. For the bundled source only, injectInto then checks each written file's
 * size against the resource size through verify and resourceSize. Files overwrite same-named ones,
 * and nothing else already in the folder is deleted.
 */
package com.dorvobex.dimension;

import com.dorvobex.DorvoBex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * 固定地图注入公共工具 —— 把"整个地图文件夹"(region/ entities/ poi/)从 mod jar 资源原样拷贝到
 * <b>一套命名好的</b>维度目录，<b>不做按契约挑选</b>。
 *
 * <p><b>设计要点</b>：
 * <ul>
 *   <li>不合并多份 mca，只有一份原始文件</li>
 *   <li>文件直接覆盖同名（不保留旧世界里修改后的状态）</li>
 *   <li>支持外部 zip/文件夹覆盖：服主丢一份存档到 config 目录即可换底层地图</li>
 *   <li>严格校验：资源在 jar 中但未能完整读取 → 记错并删除已写残缺文件，绝不留下不完整的 mca</li>
 * </ul>
 */
public final class FixedMapInjector {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private FixedMapInjector() {}

    /** 各子目录里的 mca 文件名统一放在原版 dimensions/<ns>/<id>/ 下时对应的子目录名。 */
    public static final String[] MCA_SUBDIRS = {"region", "entities", "poi"};

    /**
     * 注入指定固定地图的全部 mca 到指定维度目录。
     *
     * @param server           服务器实例（用于拿世界根路径）
     * @param namespace        维度命名空间，如 {@code survival-contract}
     * @param dimId            维度名 ID，如 {@code lobby}
     * @param jarResourcePrefix mca 在 mod jar 中的资源前缀，如 {@code data/survival-contract/lobby/}
     *                         （带尾斜杠；拼接后的资源路径为 prefix + "region/r.0.0.mca" 形式）
     * @param jarFiles         各子目录下要拷贝的 mca 文件名：jarFiles[0]=region, [1]=entities, [2]=poi
     * @param zipOverride      外部覆盖 zip 路径（可空）
     * @param folderOverride   外部覆盖文件夹路径（可空）
     * @param label            日志前缀（如 "大厅地图"）
     * @return 注入是否成功（true 表示地图文件已就绪）
     */
    public static boolean inject(MinecraftServer server,
                                 String namespace, String dimId,
                                 String jarResourcePrefix,
                                 String[][] jarFiles,
                                 Path zipOverride,
                                 Path folderOverride,
                                 String label) {
        Path worldRoot = server.getWorldPath(LevelResource.ROOT);
        // Example: namespace survival-contract and dimId lobby give
        // <world>/dimensions/survival-contract/lobby.
        Path dimDir = worldRoot.resolve("dimensions")
                .resolve(namespace).resolve(dimId);
        return injectInto(dimDir, jarResourcePrefix, jarFiles, zipOverride, folderOverride, label);
    }

    /**
     * 在已算好的维度目录上执行注入/外部覆盖/校验。
     */
    public static boolean injectInto(Path dimDir,
                                     String jarResourcePrefix,
                                     String[][] jarFiles,
                                     Path zipOverride,
                                     Path folderOverride,
                                     String label) {
        DorvoBex.LOGGER.info("Injecting {} region files into: {}", label, dimDir);
        try {
            // The folder is created first so the overrides and the bundled copy can resolve
            // subfolders under it; a failure here reaches the outer catch and returns false.
            Files.createDirectories(dimDir);

            // 优先级 1：外部 zip 覆盖（不走 jarFiles 白名单——前提是用户明确知道自己在覆盖哪张图）
            if (zipOverride != null) {
                // A zip that yields at least one file returns at once without verify, since its
                // contents need not match the bundled name list.
                if (extractMcaFromZip(zipOverride, dimDir)) {
                    DorvoBex.LOGGER.info("{} replaced with custom save zip: {}",
                            label, zipOverride.getFileName());
                    return true;
                }
                DorvoBex.LOGGER.warn("Custom zip had no usable .mca files, falling back: {}", zipOverride);
            }

            // 优先级 2：外部文件夹覆盖 —— 失败必须有可见输出，绝不静默回退（否则自定义地图"莫名没生效"）
            try {
                // The folder override has its own try so an IOException from copyFromFolder is
                // logged and the bundled copy still runs. A folder with no .mca files in region/,
                // entities/ or poi/ returns false and falls through to the bundled copy.
                if (folderOverride != null && copyFromFolder(folderOverride, dimDir)) {
                    DorvoBex.LOGGER.info("{} replaced with custom folder: {}", label, folderOverride);
                    return true;
                }
            } catch (Exception e) {
                DorvoBex.LOGGER.warn("Failed to copy custom folder for {}, falling back to bundled map", label, e);
            }

            // 优先级 3：mod jar 内置资源（白名单=jar 内 mca 文件名清单）
            boolean ok = true;
            if (jarFiles != null) {
                // Rows of jarFiles are walked in step with MCA_SUBDIRS up to the shorter of the
                // two: row 0 goes to region/, row 1 to entities/, row 2 to poi/, and any extra
                // rows are ignored.
                for (int i = 0; i < MCA_SUBDIRS.length && i < jarFiles.length; i++) {
                    Path targetSub = dimDir.resolve(MCA_SUBDIRS[i]);
                    Files.createDirectories(targetSub);
                    // The copy is called before "&& ok" so every subfolder is still copied after
                    // an earlier failure; with ok written first, short-circuiting would skip the
                    // remaining copies.
                    ok = copyFromJarResources(jarResourcePrefix, MCA_SUBDIRS[i], jarFiles[i], targetSub, label) && ok;
                }
            }

            // 校验：维度目录下 mca 与 jar 内资源逐一比对（存在 + 大小一致）。必须在拷贝之后，
            // 才能拿到磁盘上的真实大小。
            if (ok && verify(dimDir, jarResourcePrefix, jarFiles)) {
                DorvoBex.LOGGER.info("{} region files installed successfully (bundled).", label);
                return true;
            }
            // This error covers both a failed copy and a failed size check; files already written
            // stay in place, except those copyFromJarResources deleted.
            DorvoBex.LOGGER.error(
                    "{} \u6ce8\u5165\u5931\u8d25\u6216\u6821\u9a8c\u4e0d\u901a\u8fc7\uff08mod jar \u662f\u5426\u5728\u6e38\u620f\u8fd0\u884c\u4e2d\u88ab\u66ff\u6362\uff1f\uff09\uff1a{}", label, dimDir);
            return false;
        } catch (Exception e) {
            DorvoBex.LOGGER.error("Failed to inject {} region files", label, e);
            return false;
        }
    }

    /**
     * 校验维度目录下各固定地图 mca：文件必须存在，且大小与 mod jar 内置资源一致
     * （要校验的文件名由 jarFiles 给出）。
     *
     * @return 全部通过 → true；任一缺失/大小不符 → false（并逐条记录）
     */
    public static boolean verify(Path dimDir, String jarResourcePrefix, String[][] jarFiles) {
        // With no name list there is nothing to compare, so this returns true and injectInto
        // reports the bundled install as successful.
        if (jarFiles == null) return true; // 无内置清单（纯外部覆盖）无从校验
        if (!Files.isDirectory(dimDir)) return false;
        boolean ok = true;
        for (int i = 0; i < MCA_SUBDIRS.length && i < jarFiles.length; i++) {
            for (String name : jarFiles[i]) {
                // Example: prefix data/survival-contract/lobby/, row 0 and name r.0.0.mca give
                // data/survival-contract/lobby/region/r.0.0.mca.
                String resourcePath = jarResourcePrefix + MCA_SUBDIRS[i] + "/" + name;
                long expected = resourceSize(resourcePath);
                Path f = dimDir.resolve(MCA_SUBDIRS[i]).resolve(name);
                // -1 marks a missing file or an unreadable size, and it never equals a readable
                // expected size.
                long actual = Files.isRegularFile(f) ? sizeOf(f) : -1L;
                // 期望 <0（资源读不到）也按失败算——MCA 包不完整就没法开图
                if (expected < 0 || actual != expected) {
                    DorvoBex.LOGGER.warn(
                            "\u5730\u56fe\u6821\u9a8c\u5931\u8d25\uff1a{}/{} \u671f\u671b {} \u5b57\u8282\uff0c\u5b9e\u9645 {} \u5b57\u8282\uff08\u8d44\u6e90\u8bfb\u53d6{}\uff09",
                            MCA_SUBDIRS[i], name, expected, actual, expected < 0 ? "\u5931\u8d25" : "\u6b63\u5e38");
                    ok = false;
                }
            }
        }
        return ok;
    }

    /**
     * Returns -1 instead of throwing, so verify treats an unreadable size like a missing file.
     */
    private static long sizeOf(Path f) {
        try {
            return Files.size(f);
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * 从 mod jar 资源取该 mca 的期望字节大小：jar 内资源直接读 entry 尺寸（不使用缓存），
     * 其它情况取连接报告的内容长度。
     *
     * <p>用于 verify 校验与 jar 资源拷贝的不完整检测。读不到返回 -1。
     */
    public static long resourceSize(String resourcePath) {
        try {
            URL srcUrl = FixedMapInjector.class.getClassLoader().getResource(resourcePath);
            if (srcUrl == null) return -1;
            URLConnection conn = srcUrl.openConnection();
            if (conn instanceof JarURLConnection jc) {
                // Caches are turned off before getJarEntry so the size is read from the jar as it
                // is now, not from a cached copy of it.
                jc.setUseCaches(false);
                JarEntry entry = jc.getJarEntry();
                // ZipEntry.getSize returns -1 when the size is unknown, so that case also counts
                // as unreadable.
                return entry == null ? -1 : entry.getSize();
            }
            // Outside a jar, such as a file: URL, the connection's content length is used; it is
            // also -1 when unknown.
            return conn.getContentLengthLong();
        } catch (Exception e) {
            return -1;
        }
    }

    // ===== zip 覆盖：从 zip 内提取出 region/entities/poi 的 mca 文件 =====

    public static boolean extractMcaFromZip(Path zipPath, Path dimDir) {
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            // A full save holds region folders for several dimensions; only the shallowest
            // one (the overworld, or the only one present) is taken. Loose region files outside
            // such folders are always taken.
            int minDepth = Integer.MAX_VALUE;
            // The first pass only finds the smallest segment depth among .mca entries, and the
            // second pass does the copying. Example: world/region/r.0.0.mca has depth 1 and
            // world/DIM-1/region/r.0.0.mca has depth 2, so minDepth is 1 and only the first is
            // taken.
            Enumeration<? extends ZipEntry> scan = zip.entries();
            while (scan.hasMoreElements()) {
                ZipEntry e = scan.nextElement();
                if (e.isDirectory()) continue;
                // Backslashes become slashes so zips written with Windows separators still split
                // into segments.
                String n = e.getName().replace('\\', '/');
                int depth = mcaDepth(n);
                // minDepth stays Integer.MAX_VALUE when no entry has such a segment; only loose
                // files can then pass the depth test below, because their depth is -1.
                if (n.toLowerCase().endsWith(".mca") && depth >= 0) minDepth = Math.min(minDepth, depth);
            }
            Enumeration<? extends ZipEntry> entries = zip.entries();
            boolean any = false;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName().replace('\\', '/');
                if (!name.toLowerCase().endsWith(".mca")) continue;
                String subdir = resolveMcaSubdir(name);
                if (subdir == null) continue;
                int depth = mcaDepth(name);
                if (depth >= 0 && depth != minDepth) continue;
                // Only the file name is kept, so every accepted entry lands directly in
                // dimDir/<subdir>/ whatever its prefix. Two accepted entries with the same name in
                // one subfolder overwrite each other, and the later one in zip order wins.
                Path fileName = Path.of(name).getFileName();
                Path target = dimDir.resolve(subdir).resolve(fileName);
                Files.createDirectories(target.getParent());
                try (InputStream is = zip.getInputStream(entry);
                     OutputStream os = Files.newOutputStream(target,
                             StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    is.transferTo(os);
                }
                any = true;
            }
            // Returns true once at least one .mca was written; an empty or unmatched zip returns
            // false so injectInto falls back.
            return any;
        } catch (Exception e) {
            // Any failure, including an unreadable zip, is logged and returns false; files written
            // before the failure stay on disk.
            DorvoBex.LOGGER.error("Failed to read custom save zip: {}", zipPath, e);
            return false;
        }
    }

    /** 从 zip 内路径识别子目录名（region/entities/poi），支持任意前缀（save/region/xxx.mca 等）。 */
    public static String resolveMcaSubdir(String entryName) {
        int depth = mcaDepth(entryName);
        // The first matching segment is used and lowercased, so save/REGION/r.0.0.mca yields
        // region.
        if (depth >= 0) return entryName.split("/")[depth].toLowerCase();
        String fileName = Path.of(entryName).getFileName().toString().toLowerCase();
        // A file outside any such folder counts as a region file only if its name has the
        // r.<x>.<z>.mca form, such as r.-1.0.mca; any other name returns null and the entry is
        // skipped.
        if (fileName.matches("r\\.-?\\d+\\.-?\\d+\\.mca")) return "region";
        return null;
    }

    /** zip 内路径中 region/entities/poi 段的位置；无此段时为 -1。 */
    private static int mcaDepth(String entryName) {
        String[] segs = entryName.split("/");
        for (int i = 0; i < segs.length; i++) {
            String s = segs[i].toLowerCase();
            // Matching ignores case and stops at the first hit, so region/poi/x.mca gives 0.
            if (s.equals("region") || s.equals("entities") || s.equals("poi")) return i;
        }
        return -1;
    }

    // ===== 文件夹覆盖：外部 region/entities/poi 原样复制 =====

    public static boolean copyFromFolder(Path srcDir, Path dimDir) throws IOException {
        boolean any = false;
        for (String subdir : MCA_SUBDIRS) {
            Path src = srcDir.resolve(subdir);
            // Missing subfolders are skipped, so a folder override may supply only region/.
            if (!Files.isDirectory(src)) continue;
            try (Stream<Path> stream = Files.list(src)) {
                // The stream's iterator is cast to Iterable so a for-each loop can run inside
                // try-with-resources, which closes the directory stream. Files.list does not
                // recurse, so nested folders are ignored.
                for (Path f : (Iterable<Path>) stream::iterator) {
                    if (!Files.isRegularFile(f)) continue;
                    if (!f.getFileName().toString().toLowerCase().endsWith(".mca")) continue;
                    Path target = dimDir.resolve(subdir).resolve(f.getFileName());
                    Files.createDirectories(target.getParent());
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                    any = true;
                }
            }
        }
        // Returns true when at least one file was copied; IOExceptions propagate to injectInto,
        // which logs them and falls back.
        return any;
    }

    // ===== jar 资源拷贝（按 mca 白名单精确读取） =====

    /**
     * 按 {@code jarFiles} 精确拷贝 mca 文件到目标目录：
     *   1. 显式列出每个 mca 文件名，不通配，不依赖枚举
     *   2. 源资源不存在 → 报错；目标已存在 → 直接覆盖
     *   3. 写后校验：实际写到磁盘的字节数 != 源尺寸 → 视为拷贝不完整，删残缺文件并记错
     *
     * @return 全部文件拷贝成功且完整 → true；否则 false
     */
    public static boolean copyFromJarResources(String resourcePrefix, String subdir,
                                               String[] filenames, Path targetDir, String label) {
        ClassLoader cl = FixedMapInjector.class.getClassLoader();
        if (filenames == null) return true; // 无文件清单，当作无事
        boolean ok = true;
        // A failed file is logged, recorded in ok and skipped, so the remaining names are still
        // copied.
        for (String fileName : filenames) {
            String resourcePath = resourcePrefix + subdir + "/" + fileName;
            URL url = cl.getResource(resourcePath);
            if (url == null) {
                DorvoBex.LOGGER.error("  [{}] \u8d44\u6e90\u7f3a\u5931\uff1a{}", label, resourcePath);
                ok = false;
                continue;
            }
            // 期望大小：从 mod jar 资源取
            long expected = resourceSize(resourcePath);

            Path target = targetDir.resolve(fileName);
            long copied;
            try (InputStream is = url.openStream();
                 OutputStream os = Files.newOutputStream(target,
                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // transferTo returns the number of bytes moved, and the check below compares that
                // number with the expected size.
                copied = is.transferTo(os);
            } catch (IOException e) {
                DorvoBex.LOGGER.error("  [{}] \u8d44\u6e90\u8bfb\u53d6\u5931\u8d25\uff1a{}", label, resourcePath, e);
                // The partly written file is removed so no truncated .mca stays behind; a failed
                // delete is ignored.
                try { Files.deleteIfExists(target); } catch (IOException ignored) {}
                ok = false;
                continue;
            }
            // 大小必须等于源资源大小——不等就是拷贝不完整，mca 区段表会和真实数据错位
            if (expected >= 0 && copied != expected) {
                DorvoBex.LOGGER.error("  [{}] \u8d44\u6e90\u8bfb\u53d6\u4e0d\u5b8c\u6574\uff1a{}\uff08\u671f\u671b {} \u5b57\u8282\uff0c\u5b9e\u9645 {} \u5b57\u8282\uff09",
                        label, resourcePath, expected, copied);
                try { Files.deleteIfExists(target); } catch (IOException ignored) {}
                ok = false;
                continue;
            }
            DorvoBex.LOGGER.debug("  [{}] Injected: {}/{}", label, subdir, fileName);
        }
        return ok;
    }
}
