package com.telsalio.client.villager;

import com.telsalio.common.villager.VillagerSkins;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.Villager;

/**
 * Renderer de {@link net.minecraft.world.entity.npc.Villager} que aplica las pieles del cliente y
 * anima la transición hacia y desde la pose de dormir.
 */
public class ShopVillagerRenderer extends VillagerRenderer {

    /** Texturas 1..5 por preset (rutas en {@link VillagerSkins}); 0 = vanilla. */
    private static final ResourceLocation[] TEXTURAS = new ResourceLocation[VillagerSkins.MAX + 1];

    static {
        // Only indices 1..5 are filled; index 0 is never read because preset 0 uses the vanilla
        // texture.
        for (int i = 1; i <= VillagerSkins.MAX; i++) {
            TEXTURAS[i] = ResourceLocation.fromNamespaceAndPath(
                    "telsalio", VillagerSkins.rutaTextura(i));
        }
    }

    /** Capas apartadas mientras se pinta con piel propia. */
    private final List<RenderLayer<Villager, VillagerModel<Villager>>> aparcadas = new ArrayList<>();
    /** Ojos dormidos. */
    private final SleepingEyesLayer parpados = new SleepingEyesLayer(this);

    public ShopVillagerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The same instance is kept in a field so render can put it back alone in the layer list.
        addLayer(parpados);
    }

    @Override
    public ResourceLocation getTextureLocation(Villager entity) {
        int preset = VillagerSkins.limpiar(ClientVillagerConfig.pielDe(entity.getId()));
        return preset == 0 ? super.getTextureLocation(entity) : TEXTURAS[preset];
    }

    @Override
    public void render(Villager entity, float yRot, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // Sin piel propia → render vanilla con todas sus capas.
        if (ClientVillagerConfig.pielDe(entity.getId()) == 0) {
            super.render(entity, yRot, partialTick, pose, buffer, light);
            return;
        }
        // Con piel propia solo se pinta la capa de ojos dormidos; el resto se aparta
        // durante este render y se restaura después.
        aparcadas.clear();
        // This swaps the renderer's shared layer list. The finally block restores it even if
        // rendering throws; without that, every later villager would render with only the eyes
        // layer.
        aparcadas.addAll(layers);
        layers.clear();
        layers.add(parpados);
        try {
            super.render(entity, yRot, partialTick, pose, buffer, light);
        } finally {
            layers.clear();
            layers.addAll(aparcadas);
            aparcadas.clear();
        }
    }

    @Override
    protected void setupRotations(Villager entity, PoseStack pose, float ageInTicks,
                                  float bodyYaw, float partialTick, float scale) {
        float p = ClientSleepAnim.progreso(entity, partialTick);
        // At progress 0, vanilla rotations apply. A sleeping villager that is not a shop gets 1
        // here and takes the interpolated path.
        if (p <= 0f) {
            super.setupRotations(entity, pose, ageInTicks, bodyYaw, partialTick, scale);
            return;
        }
        Direction cama = entity.getBedOrientation();
        float giroDormido = cama != null ? sleepDirectionToRotation(cama) : bodyYaw;
        // 180 − bodyYaw − 270 = −90 − bodyYaw. With the final 270° added, p = 0 gives 180 −
        // bodyYaw, the vanilla standing rotation.
        float giroDePie = 180.0F - bodyYaw - 270.0F;
        // Interpola entre el giro de pie y el de la cama según el progreso del sueño.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(p, giroDePie, giroDormido)));
        // Inclinación hacia el suelo proporcional al progreso, y giro fijo final.
        pose.mulPose(Axis.ZP.rotationDegrees(getFlipDegrees(entity) * p));
        // Applied at every progress value; at p = 1 the three rotations match the vanilla sleeping
        // sequence.
        pose.mulPose(Axis.YP.rotationDegrees(270.0F));
    }

    /** Mismo mapeo que usa {@code LivingEntityRenderer#setupRotations} para la dirección de la cama. */
    private static float sleepDirectionToRotation(Direction dir) {
        // Duplicate of giroDeCama in ClientZzzEmitter; keep both in step.
        return switch (dir) {
            case SOUTH -> 90f;
            case NORTH -> 270f;
            case EAST -> 180f;
            default -> 0f;       // WEST
        };
    }
}
