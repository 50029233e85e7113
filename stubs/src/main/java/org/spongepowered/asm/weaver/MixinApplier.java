// Stand-in for the Mixin runtime's appliers: weaves one mixin class (@Accessor, @Invoker, @Inject, @Redirect, @ModifyArg) into one target.
package org.spongepowered.asm.weaver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

class MixinApplier implements Opcodes {
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String REDIRECT = "Lorg/spongepowered/asm/mixin/injection/Redirect;";
    private static final String MODIFY_ARG = "Lorg/spongepowered/asm/mixin/injection/ModifyArg;";
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    private final MixinWeaver weaver;
    private final ClassNode mixin;
    private final ClassNode target;
    private boolean changed;

    MixinApplier(MixinWeaver weaver, ClassNode mixin, ClassNode target) {
        this.weaver = weaver;
        this.mixin = mixin;
        this.target = target;
    }

    /** Applies the mixin; true when the target was changed (false when it was already woven). */
    boolean apply() throws IOException {
        if ((mixin.access & ACC_INTERFACE) != 0) {
            if (target.interfaces.contains(mixin.name)) {
                return false;
            }
            for (MethodNode m : mixin.methods) {
                AnnotationNode accessor = annotation(m.invisibleAnnotations, m.visibleAnnotations, ACCESSOR);
                AnnotationNode invoker = annotation(m.invisibleAnnotations, m.visibleAnnotations, INVOKER);
                if (accessor != null) {
                    // The field name comes only from the annotation's value, so an @Accessor left
                    // without one finds no field and throws here, whereas Mixin infers the field
                    // from the accessor's own name, such as getFoo.
                    addAccessor(m, (String) value(accessor, "value"));
                } else if (invoker != null) {
                    // The called method's name is likewise taken only from the value; Mixin infers
                    // it from an invoker name such as callFoo when the value is left empty.
                    addInvoker(m, (String) value(invoker, "value"));
                }
            }
            target.interfaces.add(mixin.name);
            return true;
        }
        for (MethodNode handler : new ArrayList<>(mixin.methods)) {
            AnnotationNode inject = annotation(handler.invisibleAnnotations, handler.visibleAnnotations, INJECT);
            AnnotationNode redirect = annotation(handler.invisibleAnnotations, handler.visibleAnnotations, REDIRECT);
            AnnotationNode modifyArg = annotation(handler.invisibleAnnotations, handler.visibleAnnotations, MODIFY_ARG);
            AnnotationNode a = inject != null ? inject : redirect != null ? redirect : modifyArg;
            if (a == null) {
                continue;
            }
            String name = "handler$" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + "$" + handler.name;
            if (findMethod(target, name, handler.desc) != null) {
                continue;
            }
            int points = 0;
            for (MethodNode m : targetMethods(a)) {
                if (inject != null) {
                    points += inject(m, handler, name, inject);
                } else {
                    // Only the target string of @At is read, so its value is ignored and every
                    // call matching owner, name and descriptor counts, while Mixin chooses the
                    // kind of injection point by that value.
                    AnnotationNode at = (AnnotationNode) value(a, "at");
                    points += invokes(m, (String) value(at, "target"), handler, name, redirect != null ? -1 : (Integer) value(a, "index"));
                }
            }
            Integer require = (Integer) value(a, "require");
            if (points == 0 && (require == null || require > 0)) {
                throw new IllegalStateException(mixin.name + "." + handler.name + ": no injection point found in " + target.name);
            }
            if (points > 0) {
                copyHandler(handler, name);
            }
        }
        return changed;
    }

    // ---- accessors and invokers ----

    private void addAccessor(MethodNode m, String fieldName) throws IOException {
        FieldNode field = null;
        String owner = target.name;
        for (ClassNode c = target; field == null && c != null; c = c.superName == null ? null : weaver.load(c.superName)) {
            for (FieldNode f : c.fields) {
                if (f.name.equals(fieldName)) {
                    field = f;
                    owner = c.name;
                }
            }
        }
        if (field == null) {
            throw new IllegalStateException(mixin.name + ": no field " + fieldName + " in " + target.name);
        }
        Type[] args = Type.getArgumentTypes(m.desc);
        boolean isStatic = (field.access & ACC_STATIC) != 0;
        MethodNode gen = new MethodNode(ACC_PUBLIC, m.name, m.desc, null, null);
        if (!isStatic) {
            gen.instructions.add(new VarInsnNode(ALOAD, 0));
        }
        if (args.length == 0) {
            gen.instructions.add(new FieldInsnNode(isStatic ? GETSTATIC : GETFIELD, owner, field.name, field.desc));
            gen.instructions.add(new InsnNode(Type.getType(field.desc).getOpcode(IRETURN)));
        } else {
            gen.instructions.add(new VarInsnNode(args[0].getOpcode(ILOAD), 1));
            gen.instructions.add(new FieldInsnNode(isStatic ? PUTSTATIC : PUTFIELD, owner, field.name, field.desc));
            gen.instructions.add(new InsnNode(RETURN));
            // A setter on a final field silently drops ACC_FINAL from the owning class's field and
            // marks that class for rewriting; Mixin instead refuses such a setter unless the
            // accessor carries @Mutable.
            if ((field.access & ACC_FINAL) != 0) {
                field.access &= ~ACC_FINAL;
                weaver.markChanged(owner);
            }
        }
        if ((field.access & ACC_PRIVATE) != 0 && !owner.equals(target.name)) {
            throw new IllegalStateException(mixin.name + ": field " + fieldName + " is private in " + owner);
        }
        addMethod(gen);
    }

    private void addInvoker(MethodNode m, String methodName) throws IOException {
        MethodNode called = null;
        for (ClassNode c = target; called == null && c != null; c = c.superName == null ? null : weaver.load(c.superName)) {
            called = findMethod(c, methodName, m.desc);
        }
        if (called == null) {
            throw new IllegalStateException(mixin.name + ": no method " + methodName + m.desc + " in " + target.name);
        }
        boolean isStatic = (called.access & ACC_STATIC) != 0;
        MethodNode gen = new MethodNode(ACC_PUBLIC, m.name, m.desc, null, null);
        if (!isStatic) {
            gen.instructions.add(new VarInsnNode(ALOAD, 0));
        }
        loadArgs(gen.instructions, Type.getArgumentTypes(m.desc), 1);
        int opcode = isStatic ? INVOKESTATIC : (called.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
        gen.instructions.add(new MethodInsnNode(opcode, target.name, methodName, m.desc, false));
        gen.instructions.add(new InsnNode(Type.getReturnType(m.desc).getOpcode(IRETURN)));
        addMethod(gen);
    }

    // ---- @Inject ----

    private int inject(MethodNode m, MethodNode handler, String name, AnnotationNode a) {
        boolean cancellable = Boolean.TRUE.equals(value(a, "cancellable"));
        Type[] targetArgs = Type.getArgumentTypes(m.desc);
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        boolean captureArgs = handlerArgs.length > 1;
        if (captureArgs && !Arrays.equals(Arrays.copyOf(handlerArgs, handlerArgs.length - 1), targetArgs)
                || ((handler.access ^ m.access) & ACC_STATIC) != 0) {
            throw new IllegalStateException(mixin.name + "." + handler.name + " does not fit " + target.name + "." + m.name + m.desc);
        }
        Type returnType = Type.getReturnType(m.desc);
        String ciType = returnType.getSort() == Type.VOID ? CI : CIR;
        int points = 0;
        for (Object o : (List<?>) value(a, "at")) {
            String at = (String) value((AnnotationNode) o, "value");
            List<AbstractInsnNode> spots = new ArrayList<>();
            if (at.equals("HEAD")) {
                spots.add(m.instructions.getFirst());
            } else {
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) {
                        spots.add(insn);
                    }
                }
                if (at.equals("TAIL") && !spots.isEmpty()) {
                    spots = List.of(spots.get(spots.size() - 1));
                } else if (!at.equals("RETURN")) {
                    // @Inject accepts only HEAD, TAIL and RETURN in this stub and rejects any
                    // other point, while Mixin also accepts points such as INVOKE.
                    throw new IllegalStateException("Unsupported @At(\"" + at + "\") in " + mixin.name);
                }
            }
            for (AbstractInsnNode spot : spots) {
                InsnList code = new InsnList();
                boolean hasValue = !at.equals("HEAD") && returnType.getSort() != Type.VOID;
                int valueLocal = m.maxLocals;
                int ciLocal = valueLocal + (hasValue ? returnType.getSize() : 0);
                m.maxLocals = ciLocal + 1;
                if (hasValue) {
                    code.add(new VarInsnNode(returnType.getOpcode(ISTORE), valueLocal));
                }
                code.add(new TypeInsnNode(NEW, ciType));
                code.add(new InsnNode(DUP));
                code.add(new LdcInsnNode(m.name));
                code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
                if (hasValue) {
                    code.add(new VarInsnNode(returnType.getOpcode(ILOAD), valueLocal));
                    box(code, returnType);
                    code.add(new MethodInsnNode(INVOKESPECIAL, ciType, "<init>", "(Ljava/lang/String;ZLjava/lang/Object;)V", false));
                } else {
                    code.add(new MethodInsnNode(INVOKESPECIAL, ciType, "<init>", "(Ljava/lang/String;Z)V", false));
                }
                code.add(new VarInsnNode(ASTORE, ciLocal));
                boolean isStatic = (m.access & ACC_STATIC) != 0;
                if (!isStatic) {
                    code.add(new VarInsnNode(ALOAD, 0));
                }
                if (captureArgs) {
                    loadArgs(code, targetArgs, isStatic ? 0 : 1);
                }
                code.add(new VarInsnNode(ALOAD, ciLocal));
                code.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, target.name, name, handler.desc, false));
                if (cancellable) {
                    LabelNode proceed = new LabelNode();
                    code.add(new VarInsnNode(ALOAD, ciLocal));
                    code.add(new MethodInsnNode(INVOKEVIRTUAL, CI, "isCancelled", "()Z", false));
                    code.add(new JumpInsnNode(IFEQ, proceed));
                    if (returnType.getSort() != Type.VOID) {
                        code.add(new VarInsnNode(ALOAD, ciLocal));
                        code.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;", false));
                        unbox(code, returnType);
                    }
                    code.add(new InsnNode(returnType.getOpcode(IRETURN)));
                    code.add(proceed);
                }
                if (hasValue) {
                    code.add(new VarInsnNode(returnType.getOpcode(ILOAD), valueLocal));
                }
                m.instructions.insertBefore(spot, code);
                points++;
            }
        }
        return points;
    }

    // ---- @Redirect (index -1) and @ModifyArg (index >= 0) at an INVOKE ----

    private int invokes(MethodNode m, String targetRef, MethodNode handler, String name, int index) {
        int paren = targetRef.indexOf('(');
        String owner = Type.getType(targetRef.substring(0, targetRef.indexOf(';') + 1)).getInternalName();
        String methodName = targetRef.substring(targetRef.indexOf(';') + 1, paren);
        String desc = targetRef.substring(paren);
        boolean handlerStatic = (handler.access & ACC_STATIC) != 0;
        if (!handlerStatic && (m.access & ACC_STATIC) != 0) {
            throw new IllegalStateException(mixin.name + "." + handler.name + " is not static but " + m.name + " is");
        }
        int points = 0;
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode call) || !call.owner.equals(owner)
                    || !call.name.equals(methodName) || !call.desc.equals(desc)) {
                continue;
            }
            Type[] args = Type.getArgumentTypes(call.desc);
            if (index < 0 && call.getOpcode() != INVOKESTATIC) {
                args = prepend(Type.getObjectType(owner), args);
            }
            InsnList code = new InsnList();
            MethodInsnNode callHandler = new MethodInsnNode(handlerStatic ? INVOKESTATIC : INVOKESPECIAL, target.name, name, handler.desc, false);
            if (handlerStatic && index < 0) {
                m.instructions.set(call, callHandler);
                points++;
                continue;
            }
            int[] locals = new int[args.length];
            for (int i = 0; i < args.length; i++) {
                locals[i] = m.maxLocals;
                m.maxLocals += args[i].getSize();
            }
            for (int i = args.length - 1; i >= 0; i--) {
                code.add(new VarInsnNode(args[i].getOpcode(ISTORE), locals[i]));
            }
            if (index < 0) {
                code.add(new VarInsnNode(ALOAD, 0));
            }
            for (int i = 0; i < args.length; i++) {
                if (i == index && !handlerStatic) {
                    code.add(new VarInsnNode(ALOAD, 0));
                }
                code.add(new VarInsnNode(args[i].getOpcode(ILOAD), locals[i]));
                if (i == index) {
                    code.add(callHandler.clone(null));
                }
            }
            m.instructions.insertBefore(call, code);
            if (index < 0) {
                m.instructions.set(call, callHandler);
            }
            points++;
        }
        return points;
    }

    // ---- helpers ----

    /** Copies the handler into the target under its unique name; the mixin's own static members it uses become public. */
    private void copyHandler(MethodNode handler, String name) {
        MethodNode copy = new MethodNode(handler.access, name, handler.desc, handler.signature,
            handler.exceptions.toArray(new String[0]));
        handler.accept(copy);
        copy.access = (copy.access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE | ACC_SYNTHETIC;
        copy.invisibleAnnotations = null;
        copy.visibleAnnotations = null;
        copy.localVariables = null;
        for (AbstractInsnNode insn : copy.instructions) {
            if (insn instanceof FieldInsnNode f && f.owner.equals(mixin.name)) {
                // The copied handler may use only static members of the mixin, which stay in the
                // mixin class and are made public; Mixin instead merges the mixin's fields and
                // methods into the target, so a handler can use instance members there.
                requireStatic(f.getOpcode() == GETSTATIC || f.getOpcode() == PUTSTATIC, f.name);
                publicize(f.name, null);
            } else if (insn instanceof MethodInsnNode mi && mi.owner.equals(mixin.name)) {
                requireStatic(mi.getOpcode() == INVOKESTATIC, mi.name);
                publicize(mi.name, mi.desc);
            } else if (insn instanceof InvokeDynamicInsnNode indy) {
                for (Object arg : indy.bsmArgs) {
                    if (arg instanceof Handle h && h.getOwner().equals(mixin.name)) {
                        requireStatic(h.getTag() == H_INVOKESTATIC, h.getName());
                        publicize(h.getName(), h.getDesc());
                    }
                }
            }
        }
        addMethod(copy);
    }

    private void requireStatic(boolean isStatic, String member) {
        if (!isStatic) {
            throw new IllegalStateException(mixin.name + ": handler uses the mixin's instance member " + member);
        }
    }

    private void publicize(String member, String desc) {
        for (FieldNode f : mixin.fields) {
            if (desc == null && f.name.equals(member) && (f.access & ACC_PUBLIC) == 0) {
                f.access = (f.access & ~(ACC_PRIVATE | ACC_PROTECTED)) | ACC_PUBLIC;
                weaver.markChanged(mixin.name);
            }
        }
        MethodNode m = desc == null ? null : findMethod(mixin, member, desc);
        if (m != null && (m.access & ACC_PUBLIC) == 0) {
            m.access = (m.access & ~(ACC_PRIVATE | ACC_PROTECTED)) | ACC_PUBLIC;
            weaver.markChanged(mixin.name);
        }
    }

    private List<MethodNode> targetMethods(AnnotationNode a) {
        List<MethodNode> found = new ArrayList<>();
        for (Object o : (List<?>) value(a, "method")) {
            String ref = (String) o;
            int paren = ref.indexOf('(');
            String methodName = paren < 0 ? ref : ref.substring(0, paren);
            for (MethodNode m : target.methods) {
                if (m.name.equals(methodName) && (paren < 0 || m.desc.equals(ref.substring(paren)))) {
                    found.add(m);
                }
            }
        }
        if (found.isEmpty()) {
            throw new IllegalStateException(mixin.name + ": no method " + value(a, "method") + " in " + target.name);
        }
        return found;
    }

    private void addMethod(MethodNode m) {
        if (findMethod(target, m.name, m.desc) == null) {
            target.methods.add(m);
            changed = true;
        }
    }

    private static MethodNode findMethod(ClassNode c, String name, String desc) {
        for (MethodNode m : c.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    private static void loadArgs(InsnList code, Type[] args, int local) {
        for (Type t : args) {
            code.add(new VarInsnNode(t.getOpcode(ILOAD), local));
            local += t.getSize();
        }
    }

    private static Type[] prepend(Type first, Type[] rest) {
        Type[] all = new Type[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private static final String[] BOXES = {null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
        "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double"};

    private static void box(InsnList code, Type t) {
        if (t.getSort() < Type.ARRAY) {
            code.add(new MethodInsnNode(INVOKESTATIC, BOXES[t.getSort()], "valueOf",
                "(" + t.getDescriptor() + ")L" + BOXES[t.getSort()] + ";", false));
        }
    }

    private static void unbox(InsnList code, Type t) {
        if (t.getSort() < Type.ARRAY) {
            code.add(new TypeInsnNode(CHECKCAST, BOXES[t.getSort()]));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, BOXES[t.getSort()], t.getClassName() + "Value", "()" + t.getDescriptor(), false));
        } else {
            code.add(new TypeInsnNode(CHECKCAST, t.getInternalName()));
        }
    }

    static AnnotationNode annotation(List<AnnotationNode> invisible, List<AnnotationNode> visible, String desc) {
        for (List<AnnotationNode> list : Arrays.asList(invisible, visible)) {
            if (list != null) {
                for (AnnotationNode a : list) {
                    if (a.desc.equals(desc)) {
                        return a;
                    }
                }
            }
        }
        return null;
    }

    static Object value(AnnotationNode a, String key) {
        if (a.values != null) {
            for (int i = 0; i < a.values.size(); i += 2) {
                if (a.values.get(i).equals(key)) {
                    return a.values.get(i + 1);
                }
            }
        }
        return null;
    }
}
