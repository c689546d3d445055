// Stand-in for Minecraft's PlayerEntityRenderer (class_1007): the label rule and the label submit.
package net.minecraft;

public class class_1007 {
    /** A label within 64 blocks, or 32 for a sneaking player, unless invisible. */
    public boolean method_74935(class_11890 entity, double squaredDistance) {
        return !entity.method_5767() && squaredDistance < (entity.method_21751() ? 32 * 32 : 64 * 64);
    }

    public void method_4213(class_10055 state, class_4587 matrices, class_11659 queue, class_12075 camera) {
        if (state.field_53337 == null || state.field_53338 == null) return;
        queue.method_73482(matrices, state.field_53338, 0, state.field_53337, !state.field_53334, state.field_61820,
                state.field_53332, camera);
    }
}
