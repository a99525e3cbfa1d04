// Stand-in for Minecraft 1.21.1's LivingEntityRenderer (the host is not served here): runs rotations and layers; draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {

    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public void render(T entity, float yRot, float partialTick, PoseStack pose, MultiBufferSource buffer, int packedLight) {
        pose.pushPose();
        float ageInTicks = entity.tickCount + partialTick;
        // yRot is used as the body yaw as given; unlike Minecraft, there is no body-rotation
        // interpolation, flip scaling or model draw, and layers get zero limb swing, head yaw and
        // pitch.
        setupRotations(entity, pose, ageInTicks, yRot, partialTick, 1.0F);
        for (RenderLayer<T, M> layer : layers) {
            layer.render(pose, buffer, packedLight, entity, 0f, 0f, partialTick, ageInTicks, 0f, 0f);
        }
        pose.popPose();
        super.render(entity, yRot, partialTick, pose, buffer, packedLight);
    }

    protected void setupRotations(T entity, PoseStack pose, float ageInTicks, float bodyYaw, float partialTick, float scale) {
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
    }

    protected float getFlipDegrees(T entity) {
        return 90.0F;
    }
}
