// Stand-in for Mixin's class transformer: merges the mixins MixinAgent read into each target class as it loads
// (accessors, shadows, copied members, @Inject at HEAD / RETURN / INVOKE, @ModifyVariable at HEAD).
package standin;

import static standin.MixinAgent.annotation;
import static standin.MixinAgent.dotted;
import static standin.MixinAgent.halt;
import static standin.MixinAgent.value;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.*;

/**
 * transform rewrites only classes named in the map, and only on first load, not on redefinition.
 * Merge first snapshots the target's own methods and their instructions, so each lookup and
 * injection anchors in the code as it stood before any mixin. It then applies the mixins in list
 * order, and Writer recomputes the frames.
 */
final class MixinTransformer implements ClassFileTransformer, Opcodes {
    private static final String PKG = "Lorg/spongepowered/asm/mixin/";
    private static final String SHADOW = PKG + "Shadow;";
    private static final String ACCESSOR = PKG + "gen/Accessor;";
    private static final String INJECT = PKG + "injection/Inject;";
    private static final String MODIFY = PKG + "injection/ModifyVariable;";
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    private final Map<String, List<ClassNode>> mixins;

    MixinTransformer(Map<String, List<ClassNode>> mixins) {
        this.mixins = mixins;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
            byte[] bytes) {
        List<ClassNode> list = name == null || redefined != null ? null : mixins.get(name);
        if (list == null) {
            return null;
        }
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, ClassReader.SKIP_FRAMES);
            new Merge(target).apply(list);
            ClassWriter writer = new Writer(loader != null ? loader : ClassLoader.getSystemClassLoader());
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
            throw halt("could not apply the mixins of " + dotted(name) + ": " + e);
        }
    }

    /** The merge of all mixins into one target class. */
    private static final class Merge {
        private final ClassNode target;
        private final List<MethodNode> own; // the target's methods before any mixin
        private final Map<MethodNode, AbstractInsnNode[]> original = new HashMap<>();
        private String mixin; // the mixin being applied, for messages

        Merge(ClassNode target) {
            this.target = target;
            this.own = new ArrayList<>(target.methods);
            for (MethodNode m : own) {
                original.put(m, m.instructions.toArray());
            }
        }

        void apply(List<ClassNode> list) {
            for (ClassNode raw : list) {
                mixin = dotted(raw.name);
                if ((raw.access & ACC_INTERFACE) != 0) {
                    accessors(raw);
                    continue;
                }
                ClassNode copy = new ClassNode();
                raw.accept(new ClassRemapper(copy, new SimpleRemapper(ASM9, raw.name, target.name)));
                // Only fields and methods are copied; interfaces the mixin class implements are
                // not added to the target, though Mixin itself adds them.
                for (FieldNode f : copy.fields) {
                    boolean exists = field(f.name) != null;
                    if (annotation(f.invisibleAnnotations, f.visibleAnnotations, SHADOW) != null) {
                        if (!exists) {
                            throw missing("field " + f.name);
                        }
                    } else if (exists) {
                        throw fail("field " + f.name + " is already in " + dotted(target.name));
                    } else {
                        target.fields.add(f);
                    }
                }
                List<MethodNode> added = new ArrayList<>();
                for (MethodNode m : copy.methods) {
                    boolean exists = method(m.name, m.desc) != null;
                    // Mixin constructors are dropped, so a mixin's instance field initialisers
                    // never run and its added fields start at default values; Mixin itself merges
                    // those initialisers into the target's constructors.
                    if (m.name.equals("<init>")) {
                        continue;
                    } else if (m.name.equals("<clinit>")) {
                        appendStaticInit(m);
                    } else if (annotation(m.invisibleAnnotations, m.visibleAnnotations, SHADOW) != null) {
                        if (!exists) {
                            throw missing("method " + m.name + m.desc);
                        }
                    } else if (exists) {
                        // Handlers keep their own names and @Overwrite is not recognised, so two
                        // mixins sharing a handler name, or a method meant to replace one, halt
                        // here; Mixin itself renames handlers and overwrites such methods.
                        throw fail("method " + m.name + m.desc + " is already in " + dotted(target.name)
                                + " (added by the target or another mixin)");
                    } else {
                        target.methods.add(m);
                        added.add(m);
                    }
                }
                for (MethodNode h : added) {
                    AnnotationNode inject = annotation(h.invisibleAnnotations, h.visibleAnnotations, INJECT);
                    AnnotationNode modify = annotation(h.invisibleAnnotations, h.visibleAnnotations, MODIFY);
                    if (inject != null) {
                        inject(h, inject);
                    }
                    if (modify != null) {
                        modifyArg(h, modify);
                    }
                }
            }
        }

        /** An interface of @Accessor methods: the target implements it, each method reads its field. */
        private void accessors(ClassNode itf) {
            if (!target.interfaces.contains(itf.name)) {
                target.interfaces.add(itf.name);
            }
            for (MethodNode a : itf.methods) {
                AnnotationNode acc = annotation(a.invisibleAnnotations, a.visibleAnnotations, ACCESSOR);
                // Only @Accessor getters are built: @Invoker methods are skipped and stay
                // abstract, a void setter accessor just reads the field, and an accessor with no
                // explicit field name halts, whereas Mixin itself generates invokers and setters
                // and infers the name.
                if (acc == null) {
                    continue;
                }
                FieldNode f = field((String) value(acc, "value"));
                if (f == null) {
                    throw missing("field " + value(acc, "value"));
                }
                if (method(a.name, a.desc) != null) {
                    throw fail("method " + a.name + a.desc + " is already in " + dotted(target.name));
                }
                MethodNode g = new MethodNode(ACC_PUBLIC, a.name, a.desc, a.signature, null);
                g.instructions.add(new VarInsnNode(ALOAD, 0));
                g.instructions.add(new FieldInsnNode(GETFIELD, target.name, f.name, f.desc));
                g.instructions.add(new InsnNode(Type.getReturnType(a.desc).getOpcode(IRETURN)));
                target.methods.add(g);
            }
        }

        /** The mixin's static initializer runs after the target's own. */
        private void appendStaticInit(MethodNode init) {
            MethodNode existing = method("<clinit>", "()V");
            if (existing == null) {
                target.methods.add(init);
                return;
            }
            LabelNode end = new LabelNode();
            for (AbstractInsnNode i : existing.instructions.toArray()) {
                if (i.getOpcode() == RETURN) {
                    existing.instructions.set(i, new JumpInsnNode(GOTO, end));
                }
            }
            existing.instructions.add(end);
            existing.instructions.add(init.instructions);
            existing.tryCatchBlocks.addAll(init.tryCatchBlocks);
            existing.maxLocals = Math.max(existing.maxLocals, init.maxLocals);
        }

        private void inject(MethodNode h, AnnotationNode ann) {
            Object atValue = value(ann, "at");
            // Only the first @At is used; Mixin itself injects at each one listed.
            AnnotationNode at = (AnnotationNode) (atValue instanceof List<?> l ? l.get(0) : atValue);
            String point = (String) value(at, "value");
            boolean cancellable = Boolean.TRUE.equals(value(ann, "cancellable"));
            Type[] params = Type.getArgumentTypes(h.desc);
            if (params.length == 0) {
                throw fail("handler " + h.name + " takes no CallbackInfo");
            }
            Type[] args = Arrays.copyOf(params, params.length - 1);
            // Names must match exactly; a descriptor or wildcard in the string, which Mixin itself
            // accepts, finds nothing and halts.
            for (Object name : (List<?>) value(ann, "method")) {
                MethodNode m = find((String) name, args, null);
                Type ret = Type.getReturnType(m.desc);
                String info = ret.getSort() == Type.VOID ? CI : CIR;
                if (!params[args.length].getInternalName().equals(info)) {
                    throw fail("handler " + h.name + " must end with " + dotted(info) + " for " + m.name + m.desc);
                }
                AbstractInsnNode[] code = original.get(m);
                switch (point) {
                    case "HEAD" -> m.instructions.insertBefore(code[0], callback(m, h, args.length, cancellable, false));
                    case "RETURN" -> {
                        for (AbstractInsnNode i : code) {
                            if (i.getOpcode() >= IRETURN && i.getOpcode() <= RETURN) {
                                m.instructions.insertBefore(i, callback(m, h, args.length, cancellable, true));
                            }
                        }
                    }
                    case "INVOKE" -> {
                        String t = (String) value(at, "target");
                        int semi = t.indexOf(';');
                        int paren = t.indexOf('(');
                        String owner = t.substring(1, semi);
                        String callName = t.substring(semi + 1, paren);
                        String callDesc = t.substring(paren);
                        boolean found = false;
                        for (AbstractInsnNode i : code) {
                            if (i instanceof MethodInsnNode call && call.owner.equals(owner)
                                    && call.name.equals(callName) && call.desc.equals(callDesc)) {
                                m.instructions.insertBefore(i, callback(m, h, args.length, cancellable, false));
                                found = true;
                            }
                        }
                        if (!found) { // the mod's config asks for defaultRequire 1
                            throw fail(m.name + m.desc + " has no call to " + t);
                        }
                    }
                    // Other points such as TAIL or FIELD, which Mixin itself supports, halt here.
                    default -> throw fail("handler " + h.name + ": injection point " + point + " is not supported");
                }
            }
        }

        /**
         * Calls the handler with this, the first n arguments and a new callback info. At a return, the value on
         * the stack goes into the CallbackInfoReturnable and its (possibly replaced) value is put back; elsewhere
         * a cancelled callback returns from the target method.
         */
        private InsnList callback(MethodNode m, MethodNode h, int n, boolean cancellable, boolean atReturn) {
            InsnList c = new InsnList();
            Type ret = Type.getReturnType(m.desc);
            boolean isVoid = ret.getSort() == Type.VOID;
            String info = isVoid ? CI : CIR;
            int valueSlot = -1;
            if (atReturn && !isVoid) {
                valueSlot = m.maxLocals;
                m.maxLocals += ret.getSize();
                c.add(new VarInsnNode(ret.getOpcode(ISTORE), valueSlot));
            }
            int infoSlot = m.maxLocals++;
            c.add(new TypeInsnNode(NEW, info));
            c.add(new InsnNode(DUP));
            c.add(new LdcInsnNode(m.name));
            c.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
            if (valueSlot >= 0) {
                c.add(new VarInsnNode(ret.getOpcode(ILOAD), valueSlot));
                box(c, ret);
                c.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;ZLjava/lang/Object;)V"));
            } else {
                c.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;Z)V"));
            }
            c.add(new VarInsnNode(ASTORE, infoSlot));
            loadArgs(c, m, h, n);
            c.add(new VarInsnNode(ALOAD, infoSlot));
            invoke(c, h);
            if (atReturn) {
                if (!isVoid) {
                    c.add(new VarInsnNode(ALOAD, infoSlot));
                    c.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;"));
                    unbox(c, ret);
                }
            } else if (cancellable) {
                LabelNode go = new LabelNode();
                c.add(new VarInsnNode(ALOAD, infoSlot));
                c.add(new MethodInsnNode(INVOKEVIRTUAL, CI, "isCancelled", "()Z"));
                c.add(new JumpInsnNode(IFEQ, go));
                if (!isVoid) {
                    c.add(new VarInsnNode(ALOAD, infoSlot));
                    c.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;"));
                    unbox(c, ret);
                }
                c.add(new InsnNode(isVoid ? RETURN : ret.getOpcode(IRETURN)));
                c.add(go);
            }
            return c;
        }

        /** @ModifyVariable(at HEAD, argsOnly): the handler's result replaces the first argument of its type. */
        private void modifyArg(MethodNode h, AnnotationNode ann) {
            AnnotationNode at = (AnnotationNode) value(ann, "at");
            Type[] params = Type.getArgumentTypes(h.desc);
            if (!"HEAD".equals(value(at, "value")) || !Boolean.TRUE.equals(value(ann, "argsOnly"))
                    || params.length != 1 || !params[0].equals(Type.getReturnType(h.desc))) {
                throw fail("handler " + h.name + ": only @ModifyVariable(at HEAD, argsOnly) of (T)T is supported");
            }
            for (Object name : (List<?>) value(ann, "method")) {
                MethodNode m = find((String) name, null, params[0]);
                // The first argument of the handler's type is taken; Mixin's implicit selection
                // instead fails when more than one argument has that type.
                int slot = (m.access & ACC_STATIC) != 0 ? 0 : 1;
                for (Type arg : Type.getArgumentTypes(m.desc)) {
                    if (arg.equals(params[0])) {
                        break;
                    }
                    slot += arg.getSize();
                }
                InsnList c = new InsnList();
                if ((h.access & ACC_STATIC) == 0) {
                    c.add(new VarInsnNode(ALOAD, 0));
                }
                c.add(new VarInsnNode(params[0].getOpcode(ILOAD), slot));
                invoke(c, h);
                c.add(new VarInsnNode(params[0].getOpcode(ISTORE), slot));
                m.instructions.insertBefore(original.get(m)[0], c);
            }
        }

        /**
         * The target's own method of that name whose parameters start with prefix (when given) or include an
         * argument of type arg (when given); stops the program when there is none.
         */
        private MethodNode find(String name, Type[] prefix, Type arg) {
            boolean named = false;
            for (MethodNode m : own) {
                if (!m.name.equals(name) || m.instructions.size() == 0) {
                    continue;
                }
                named = true;
                Type[] args = Type.getArgumentTypes(m.desc);
                if (prefix != null && prefix.length <= args.length
                        && Arrays.equals(prefix, Arrays.copyOf(args, prefix.length))
                        || arg != null && Arrays.asList(args).contains(arg)) {
                    return m;
                }
            }
            throw missing("method " + name + (!named ? ""
                    : prefix != null ? " taking " + Arrays.toString(prefix) : " with an argument " + arg));
        }

        private void loadArgs(InsnList c, MethodNode m, MethodNode h, int n) {
            boolean targetStatic = (m.access & ACC_STATIC) != 0;
            if ((h.access & ACC_STATIC) == 0) {
                if (targetStatic) {
                    throw fail("handler " + h.name + " must be static, as " + m.name + " is");
                }
                c.add(new VarInsnNode(ALOAD, 0));
            }
            int slot = targetStatic ? 0 : 1;
            Type[] args = Type.getArgumentTypes(m.desc);
            for (int i = 0; i < n; i++) {
                c.add(new VarInsnNode(args[i].getOpcode(ILOAD), slot));
                slot += args[i].getSize();
            }
        }

        private void invoke(InsnList c, MethodNode h) {
            int op = (h.access & ACC_STATIC) != 0 ? INVOKESTATIC
                    : (h.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
            c.add(new MethodInsnNode(op, target.name, h.name, h.desc, false));
        }

        private FieldNode field(String name) {
            for (FieldNode f : target.fields) {
                if (f.name.equals(name)) {
                    return f;
                }
            }
            return null;
        }

        private MethodNode method(String name, String desc) {
            for (MethodNode m : target.methods) {
                if (m.name.equals(name) && m.desc.equals(desc)) {
                    return m;
                }
            }
            return null;
        }

        private RuntimeException missing(String member) {
            return fail("it has no " + member);
        }

        private RuntimeException fail(String message) {
            return halt("mixin " + mixin + " cannot be applied to " + dotted(target.name) + ": " + message);
        }
    }

    private static void box(InsnList c, Type t) {
        if (t.getSort() < Type.ARRAY) {
            String w = wrapper(t);
            c.add(new MethodInsnNode(INVOKESTATIC, w, "valueOf", "(" + t.getDescriptor() + ")L" + w + ";"));
        }
    }

    /** Object to the return type: a cast, or a cast to the wrapper and its xxxValue() for a primitive. */
    private static void unbox(InsnList c, Type t) {
        if (t.getSort() >= Type.ARRAY) {
            if (!t.getInternalName().equals("java/lang/Object")) {
                c.add(new TypeInsnNode(CHECKCAST, t.getInternalName()));
            }
            return;
        }
        String w = wrapper(t);
        c.add(new TypeInsnNode(CHECKCAST, w));
        c.add(new MethodInsnNode(INVOKEVIRTUAL, w, t.getClassName() + "Value", "()" + t.getDescriptor()));
    }

    private static String wrapper(Type t) {
        return switch (t.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            default -> "java/lang/Double";
        };
    }

    /** Computes frames from class bytes read as resources, so no class is loaded while one is transformed. */
    private static final class Writer extends ClassWriter {
        private static final String OBJECT = "java/lang/Object";
        private final ClassLoader loader;

        Writer(ClassLoader loader) {
            super(COMPUTE_FRAMES);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String a, String b) {
            List<String> supers = new ArrayList<>();
            for (String s = a; s != null; s = superName(s)) {
                supers.add(s);
            }
            for (String s = b; s != null; s = superName(s)) {
                if (supers.contains(s)) {
                    return s;
                }
            }
            return OBJECT;
        }

        /** The superclass, or null past Object, for an interface, or when the class cannot be read. */
        private String superName(String name) {
            if (name.equals(OBJECT)) {
                return null;
            }
            try (InputStream in = loader.getResourceAsStream(name + ".class")) {
                ClassReader r = in == null ? null : new ClassReader(in);
                return r == null || (r.getAccess() & ACC_INTERFACE) != 0 ? OBJECT : r.getSuperName();
            } catch (IOException e) {
                return OBJECT;
            }
        }
    }
}
