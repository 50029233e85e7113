// Stand-in for the Mixin runtime: a build-time weaver that applies the mixin configs to the compiled classes in place.
package org.spongepowered.asm.weaver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Usage: MixinWeaver CLASSES_DIR. Reads every *.mixins.json at the root of CLASSES_DIR, weaves each
 * listed mixin into its target classes and rewrites the changed class files. Weaving is idempotent:
 * a target that already holds a mixin's members is left as it is.
 */
public class MixinWeaver {
    static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    private final Path dir;
    private final Map<String, ClassNode> loaded = new LinkedHashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    MixinWeaver(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        MixinWeaver weaver = new MixinWeaver(Path.of(args[0]));
        int woven = weaver.weaveAll();
        System.out.println("[MixinWeaver] " + woven + " mixins applied, " + weaver.changed.size() + " class files rewritten");
    }

    int weaveAll() throws IOException {
        int woven = 0;
        try (DirectoryStream<Path> configs = Files.newDirectoryStream(dir, "*.mixins.json")) {
            for (Path config : configs) {
                for (String mixin : mixinNames(config)) {
                    if (!Files.exists(classFile(mixin))) {
                        System.out.println("[MixinWeaver] skipped " + mixin.replace('/', '.') + ": not compiled");
                        continue;
                    }
                    ClassNode mixinNode = load(mixin);
                    for (String target : targets(mixinNode)) {
                        ClassNode targetNode = load(target);
                        if (targetNode == null) {
                            throw new IllegalStateException("Mixin target " + target.replace('/', '.') + " of " + mixin + " is not in " + dir);
                        }
                        if (new MixinApplier(this, mixinNode, targetNode).apply()) {
                            changed.add(target);
                        }
                    }
                    woven++;
                }
            }
        }
        for (String name : changed) {
            write(loaded.get(name));
        }
        return woven;
    }

    private static List<String> mixinNames(Path config) throws IOException {
        // Only package and the mixins, client and server lists are read; config settings that
        // Mixin honours, such as priority, refmap or injector defaults, have no effect here.
        JsonObject json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        String pkg = json.get("package").getAsString().replace('.', '/');
        List<String> names = new ArrayList<>();
        // Client and server entries are woven together with the common list, unlike Mixin, which
        // applies the client or server list only on that side.
        for (String side : List.of("mixins", "client", "server")) {
            if (json.has(side)) {
                for (JsonElement e : json.getAsJsonArray(side)) {
                    names.add(pkg + "/" + e.getAsString().replace('.', '/'));
                }
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static List<String> targets(ClassNode mixin) {
        AnnotationNode a = MixinApplier.annotation(mixin.invisibleAnnotations, mixin.visibleAnnotations, MIXIN);
        if (a == null) {
            throw new IllegalStateException(mixin.name + " has no @Mixin");
        }
        List<String> names = new ArrayList<>();
        for (Type t : (List<Type>) MixinApplier.value(a, "value")) {
            names.add(t.getInternalName());
        }
        return names;
    }

    void markChanged(String name) {
        changed.add(name);
    }

    private Path classFile(String name) {
        return dir.resolve(name + ".class");
    }

    /** The class from the classes dir (kept for writing back), or null when it is not there. */
    ClassNode load(String name) throws IOException {
        ClassNode node = loaded.get(name);
        if (node == null && Files.exists(classFile(name))) {
            node = new ClassNode();
            new ClassReader(Files.readAllBytes(classFile(name))).accept(node, ClassReader.SKIP_FRAMES);
            loaded.put(name, node);
        }
        return node;
    }

    private void write(ClassNode node) throws IOException {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String a, String b) {
                List<String> chainA = superChain(a);
                for (String s : superChain(b)) {
                    if (chainA.contains(s)) {
                        return s;
                    }
                }
                return "java/lang/Object";
            }
        };
        node.accept(writer);
        // Woven classes are written back over their class files, whereas Mixin transforms classes
        // in memory as they load and leaves the files on disk unchanged.
        Files.write(classFile(node.name), writer.toByteArray());
    }

    /** The class and its superclasses up to Object; an interface (or an unknown class) counts as Object. */
    private List<String> superChain(String name) {
        List<String> chain = new ArrayList<>();
        String current = name;
        while (current != null) {
            ClassReader reader = reader(current);
            if (reader == null || (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                break;
            }
            chain.add(current);
            current = reader.getSuperName();
        }
        chain.add("java/lang/Object");
        return chain;
    }

    private ClassReader reader(String name) {
        try {
            if (Files.exists(classFile(name))) {
                return new ClassReader(Files.readAllBytes(classFile(name)));
            }
            try (InputStream in = MixinWeaver.class.getClassLoader().getResourceAsStream(name + ".class")) {
                return in == null ? null : new ClassReader(in);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
