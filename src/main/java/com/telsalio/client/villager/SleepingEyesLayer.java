package com.telsalio.client.villager;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;

/**
 * Dibuja los párpados cerrados encima del rostro de los aldeanos de tienda dormidos.
 */
public class SleepingEyesLayer extends RenderLayer<Villager, VillagerModel<Villager>> {

    private static final ResourceLocation TEXTURA = ResourceLocation.fromNamespaceAndPath(
            "telsalio", "textures/entity/villager/sleeping_eyes.png");

    /** Progreso de sueño por debajo del cual se considera despierto. */
    private static final float UMBRAL = 0.5F;

    public SleepingEyesLayer(RenderLayerParent<Villager, VillagerModel<Villager>> padre) {
        super(padre);
    }

    /**
     * Because the smoothing curve keeps 0.5 fixed, the eyes switch at the midpoint of the 12-tick
     * transition, about 6 ticks.
     */
    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int packedLight, Villager entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // This layer is also present in vanilla-skinned renders, so villagers that are not shops
        // reach this point and are skipped here.
        if (!ClientVillagerConfig.esTienda(entity.getId())) return;
        // Los párpados solo se muestran a partir de la mitad de la transición.
        if (ClientSleepAnim.progreso(entity, partialTick) < UMBRAL) return;

        // Sets the hat part visible on the shared parent model; this method never resets it.
        getParentModel().hatVisible(true);

        // Cutout sin back-cull sobre el mismo modelo.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURA));
        // Redraws the whole parent model in its current pose with the eyes texture, using the
        // packed light and no hurt overlay.
        getParentModel().renderToBuffer(pose, consumer, packedLight, OverlayTexture.NO_OVERLAY);
    }
}
