package com.telsalio.common.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/**
 * Llave "Vincula tienda": guarda un ID de tienda para vincularlo al bloque Mercado por interaccion.
 *
 * El ID se guarda en el data component {@code SHOP_ID}. Las llaves antiguas lo guardaban en
 * DataComponents.CUSTOM_DATA, asi que {@link #getShopId(ItemStack)} verifica primero el component y,
 * de no haber, lee el CUSTOM_DATA legacy.
 */
public class ShopLinkerItem extends Item {
    // Clave del id en el CUSTOM_DATA legacy; se lee, nunca se escribe.
    private static final String TAG_SHOP = "TelsaLioShop";
    // Otras claves legacy posibles; se leen, nunca se escriben.
    private static final String[] TAGS_SHOP_ANTIGUOS = { "OpenMarketShop", "TiendaId" };

    public ShopLinkerItem(Item.Properties properties) {
        super(properties);
    }

    /** Construye una llave ya vinculada a una tienda. */
    public static ItemStack forShop(String shopId) {
        ItemStack stack = new ItemStack(ModItems.SHOP_LINKER.get());
        // Only the new component is written. The legacy CUSTOM_DATA keys are read but never set
        // here.
        stack.set(ModDataComponents.SHOP_ID.get(), shopId);
        return stack;
    }

    /** Devuelve el ID guardado, o cadena vacia si no hay. Lee el component nuevo y, en su defecto, el CUSTOM_DATA legacy. */
    public static String getShopId(ItemStack stack) {
        String id = stack.get(ModDataComponents.SHOP_ID.get());
        // A present component wins, even when legacy data is also on the stack.
        if (id != null) return id;
        return leerDeCustomData(stack);
    }

    private static String leerDeCustomData(ItemStack stack) {
        CustomData legado = stack.get(DataComponents.CUSTOM_DATA);
        // No custom data at all means unassigned, reported as the empty string.
        if (legado == null) return "";
        // TAG_SHOP is checked before the older keys. The first key present decides, even if its
        // value is empty.
        if (legado.contains(TAG_SHOP)) return legado.copyTag().getString(TAG_SHOP);
        for (String antiguo : TAGS_SHOP_ANTIGUOS) {
            if (legado.contains(antiguo)) {
                return legado.copyTag().getString(antiguo);
            }
        }
        return "";
    }

    // ===================== Tooltip =====================

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        String shop = getShopId(stack);
        // An empty id from any source counts as unassigned, both here and in isFoil.
        if (shop.isEmpty()) {
            tooltip.add(Component.translatable("item.telsalio.shop_linker.unassigned").withStyle(ChatFormatting.RED));
        } else {
            tooltip.add(Component.translatable("item.telsalio.shop_linker.shop", shop).withStyle(ChatFormatting.AQUA));
        }
        tooltip.add(Component.translatable("item.telsalio.shop_linker.usage").withStyle(ChatFormatting.GRAY));
    }

    // ===================== Brillo =====================
    // Una llave vinculada muestra el brillo; una sin id no.
    @Override
    public boolean isFoil(ItemStack stack) {
        return !getShopId(stack).isEmpty();
    }
}
