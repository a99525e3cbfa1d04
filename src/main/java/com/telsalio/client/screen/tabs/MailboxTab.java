package com.telsalio.client.screen.tabs;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.client.ClientNonce;
import com.telsalio.client.Lang;
import com.telsalio.client.MarketSounds;
import com.telsalio.client.screen.FlatButton;
import com.telsalio.client.screen.FlatEditBox;
import com.telsalio.client.screen.MailboxListWidget;
import com.telsalio.client.screen.MarketTheme;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.network.packets.ClaimMailboxPacket;
import com.telsalio.network.packets.ClaimMailboxSlotPacket;
import com.telsalio.network.packets.RateSellerPacket;
import com.telsalio.network.packets.SyncReputationPacket;
import com.telsalio.network.packets.SyncWalletPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <strong>MAILBOX tab</strong>: queue of items to claim (purchases and refunds). Category toggle buttons with counts
 * (All / Purchases / Refunds), a sort button, a filter field and "Claim all". Below the list: inventory warnings,
 * the pending count and star ratings for sellers.
 */
public class MailboxTab extends MarketTabBase {

    /** Vertical space below the list reserved for warnings, the pending count and ratings. */
    public static final int RESERVA_INFERIOR = 92;

    private static final int STAR_SIZE = 12; // Click area of each star in pixels
    private static final int RATING_ROW_H = 16; // Vertical step between rating rows
    private static final int MAX_RATING_ROWS = 2; // Rating rows shown at most
    private static final int ROW_H = 16;                               // Button height
    private static final int ORDEN_BTN_W = 96;                       // Width of the sort button

    /** Categories of the filter buttons; null = all together. */
    private static final com.telsalio.common.market.OrigenBuzon[] CATEGORIAS = {
        null,
        com.telsalio.common.market.OrigenBuzon.COMPRA,
        com.telsalio.common.market.OrigenBuzon.REEMBOLSO
    };

    /** i18n key of each category. */
    private static String claveCategoria(com.telsalio.common.market.OrigenBuzon cat) {
        // The explicit case null keeps the switch from throwing on the "all" category. The default
        // covers any other enum constant.
        return switch (cat) {
            case null -> "gui.telsalio.mailbox.cat_all";
            case COMPRA -> "gui.telsalio.mailbox.cat_purchases";
            case REEMBOLSO -> "gui.telsalio.mailbox.cat_refunds";
            default -> "gui.telsalio.mailbox.cat_all";
        };
    }

    /**
     * Indexed in parallel with CATEGORIAS.
     */
    private final FlatButton[] categoriaBtn = new FlatButton[CATEGORIAS.length];
    /** Ratings already sent with their send time; those entries stay hidden until the server syncs. */
    private final Map<UUID, Long> valoracionesEnviadas = new HashMap<>();
    /** How long a sent rating stays hidden; after that the server's list decides again. */
    private static final long OCULTAR_ENVIADA_MS = 2_000L;
    /** Height of the category row above the list. */
    private static final int FILA_CATEGORIAS = 20;
    /** Gap between category buttons. */
    private static final int HUECO_CAT = 4;

    private MailboxListWidget lista;
    private FlatButton reclamarBtn;
    private FlatButton ordenBtn;
    private FlatEditBox campoFiltro;

    /** Marks the category button for the active category and updates all its counters. */
    private void refrescarCategorias() {
        // Called from construir before the buttons exist and from actualizar before the list
        // exists.
        if (categoriaBtn[0] == null || lista == null) return;
        for (int i = 0; i < CATEGORIAS.length; i++) {
            com.telsalio.common.market.OrigenBuzon cat = CATEGORIAS[i];
            categoriaBtn[i].setToggledOn(lista.getCategoria() == cat);
            categoriaBtn[i].setMessage(
                Lang.c(claveCategoria(cat)).append(Component.literal(" " + cuenta(lista.cuantosDe(cat)))));
        }
    }

    /** Formats a count, appending "+" when the client's copy of the mailbox is truncated. */
    private static String cuenta(int valor) {
        // The "+" is added to every count, category counts included, once the client copy holds
        // 256 or more entries or was cut by size. For example, 256 entries shows "256+".
        boolean recortado = ClientMarketCache.getMailboxItems().size() >= SyncWalletPacket.MAX_ENTRADAS
            || ClientMarketCache.mailboxRecortadoPorBytes();
        return recortado ? valor + "+" : String.valueOf(valor);
    }

    /**
     * Differs from any real cache version, so the first actualizar loads the items.
     */
    private int versionConstruida = Integer.MIN_VALUE;

    public MailboxTab(MarketTabContext ctx) {
        super(ctx);
    }

    @Override
    public void construir() {
        int top = ctx.listTop();
        int listW = Math.max(60, ctx.contentW() - 4);
        int listH = Math.max(40, ctx.contentBottom() - 2 - top);
        // The position is provisional; recolocar moves the list below the category row. Its height
        // leaves RESERVA_INFERIOR free for the warnings and ratings.
        lista = new MailboxListWidget(ctx.mc(), ctx.contentX() + 2, listW, Math.max(40, listH - RESERVA_INFERIOR), top, 24, this::reclamarUno);

        // Each request carries a fresh nonce from ClientNonce.
        reclamarBtn = ctx.registrar(new FlatButton(ctx.contentX() + (ctx.contentW() - 200) / 2,
            ctx.contentBottom() - 28, 200, 22, Lang.c("gui.telsalio.button.claim_all"),
            b -> PacketDistributor.sendToServer(new ClaimMailboxPacket(ClientNonce.siguiente()))));

        // Filter field, max 32 characters.
        campoFiltro = ctx.registrar(new FlatEditBox(
            ctx.font(), 0, 0, 120, 16, Lang.c("gui.telsalio.field.search")));
        campoFiltro.setMaxLength(32);
        campoFiltro.setHint(Lang.c("gui.telsalio.field.search"));

        // Category buttons; size and position are set in recolocar because they depend on contentW().
        for (int i = 0; i < CATEGORIAS.length; i++) {
            com.telsalio.common.market.OrigenBuzon cat = CATEGORIAS[i];
            // Each lambda captures the category of its own iteration.
            categoriaBtn[i] = ctx.registrar(new FlatButton(0, 0, 10, ROW_H, Lang.c(claveCategoria(cat)), b -> {
                lista.setCategoria(cat);
                refrescarCategorias();
                MarketSounds.click();
            }));
        }
        refrescarCategorias();

        // Restore the last chosen sort.
        MailboxListWidget.Orden ordenGuardado = TelsaLioConfig.recordado(
            TelsaLioConfig.LAST_MAILBOX_SORT, MailboxListWidget.Orden.class, MailboxListWidget.Orden.RECIBIDO);
        // The sort is applied to the list before the button is created, so the label matches the
        // list from the start.
        lista.setOrden(ordenGuardado);
        ordenBtn = ctx.registrar(new FlatButton(0, 0, ORDEN_BTN_W, ROW_H, textoOrden(ordenGuardado), b -> {
            // Advances the list's sort and returns the new one. It is saved so the next opening
            // restores it.
            MailboxListWidget.Orden nuevo = lista.siguienteOrden();    // cyclic
            TelsaLioConfig.recordar(TelsaLioConfig.LAST_MAILBOX_SORT, nuevo);
            ordenBtn.setMessage(textoOrden(nuevo));
            MarketSounds.click();
        }));
    }

    private static Component textoOrden(MailboxListWidget.Orden orden) {
        return Lang.c(switch (orden) {
            case RECIBIDO -> "gui.telsalio.sort.received";
            case NOMBRE -> "gui.telsalio.sort.name";
            case CANTIDAD -> "gui.telsalio.sort.amount";
        });
    }

    /** Claims a single entry by its original index in the mailbox. */
    private void reclamarUno(int indiceOriginal) {
        PacketDistributor.sendToServer(new ClaimMailboxSlotPacket(indiceOriginal, ClientNonce.siguiente()));
    }

    @Override
    public void recolocar(int ancho) {
        int filaCat = ctx.listTop();                              // Row with the category buttons
        int top = ctx.listTop() + FILA_CATEGORIAS;                   // The list starts below the category row
        int listW = Math.max(60, ancho - 4);
        int listH = Math.max(40, ctx.contentBottom() - 2 - top);
        // Keep the bottom reserve free for warnings and ratings.
        if (lista != null) {
            int alto = Math.max(40, listH - RESERVA_INFERIOR);
            lista.updateSizeAndPosition(listW, alto, top);
            lista.setX(ctx.contentX() + 2);
        }
        // Equal-width categories across the dock.
        if (categoriaBtn[0] != null) {
            // Example: ancho 300 gives libre 300-12-8 = 280 and w 93. The buttons start at offsets
            // 6, 103 and 200. w never drops below 40, even if that overflows the dock.
            int libre = ancho - 12 - HUECO_CAT * (CATEGORIAS.length - 1);
            int w = Math.max(40, libre / CATEGORIAS.length);
            int x = ctx.contentX() + 6;
            for (FlatButton b : categoriaBtn) {
                b.setX(x);
                b.setY(filaCat + 1);
                b.setWidth(w);
                x += w + HUECO_CAT;
            }
        }
        if (reclamarBtn != null) {
            reclamarBtn.setX(ctx.contentX() + (ancho - 200) / 2);
            reclamarBtn.setY(ctx.contentBottom() - 28);
        }
        // Sort and filter on the controls row.
        int stripY = MarketTheme.filaControlY(ctx.contentY());
        if (ordenBtn != null) {
            ordenBtn.setX(ctx.contentX() + ancho - 6 - ORDEN_BTN_W);
            ordenBtn.setY(stripY);
        }
        if (campoFiltro != null) {
            // Example: ancho 400 gives w = 100. The box ends 6 px left of the sort button, and the
            // field is inset 6 px on each side, so it is 88 px wide.
            int w = Math.min(160, Math.max(90, ancho / 4));
            int boxX = ctx.contentX() + ancho - 6 - ORDEN_BTN_W - 6 - w;
            campoFiltro.setX(boxX + 6);
            campoFiltro.setY(stripY);
            campoFiltro.setWidth(w - 12);
        }
    }

    @Override
    protected void alMostrarse(boolean visible) {
        ctx.mostrar(reclamarBtn, visible);
        ctx.mostrar(ordenBtn, visible);
        ctx.mostrar(campoFiltro, visible);
        for (FlatButton b : categoriaBtn) ctx.mostrar(b, visible);
    }

    @Override
    public void actualizar() {
        int version = ClientMarketCache.getMailboxVersion();
        // The list is rebuilt only when the cache version changes. The counters are refreshed
        // afterwards so they count the new items.
        if (versionConstruida != version && lista != null) {
            versionConstruida = version;
            lista.setItems(ClientMarketCache.getMailboxItems());
            refrescarCategorias();
        }
        // Re-apply the filter every frame.
        if (lista != null && campoFiltro != null) lista.setFiltro(campoFiltro.getValue());
    }

    /** Text fields of this tab. */
    public List<FlatEditBox> camposTexto() {
        return campoFiltro == null ? List.of() : List.of(campoFiltro);
    }

    @Override
    public ItemStack dibujar(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Assumes construir has already created the list.
        lista.render(gfx, mouseX, mouseY, partialTick);
        if (lista.getItemCountPublic() == 0)
            ctx.estadoVacio(gfx, Lang.t("gui.telsalio.empty.no_mail"));

        // Red warning when the free inventory slots can't hold every pending entry.
        int huecos = huecosLibresInventario();
        // Counts every mailbox entry, whatever the filter or category, and assumes each entry
        // needs one free slot.
        int pendientes = ClientMarketCache.getMailboxItems().size();
        if (pendientes > 0 && huecos < pendientes) {
            // With no free slots a "full" message is shown; otherwise "free / pending", e.g. "3 /
            // 5".
            ctx.textoCentrado(gfx, huecos == 0
                    ? Lang.t("gui.telsalio.warn.inventory_full")
                    : Lang.t("gui.telsalio.warn.only_fits", huecos + " / " + cuenta(pendientes)),
                ctx.contentBottom() - 52, MarketTheme.DANGER_RED);
        }
        // A singular key is used for exactly one entry and a plural key for 0 or more than one.
        ctx.textoCentrado(gfx, Lang.t(pendientes == 1 ? "gui.telsalio.label.pending_one" : "gui.telsalio.label.pending_many", cuenta(pendientes)),
            ctx.contentBottom() - 40, pendientes > 0 ? MarketTheme.TEXT_PRIMARY : MarketTheme.TEXT_DISABLED);
        dibujarValoraciones(gfx, mouseX, mouseY);
        return lista.getHoveredStack();
    }

    @Override
    public GuiEventListener lista() {
        return lista;
    }

    /** Y where the ratings area starts, below the list. */
    private int valoracionesTop() {
        int top = ctx.listTop();
        // Example: listTop 50 and contentBottom 300 give 50 + max(40, 156) + 6 = 212.
        return top + Math.max(40, ctx.contentBottom() - 2 - top - RESERVA_INFERIOR) + 6;
    }

    /**
     * Ratings area: a title and up to {@link #MAX_RATING_ROWS} rows of "seller (item)" with five stars on the right.
     * A star turns gold while under the cursor.
     */
    private void dibujarValoraciones(GuiGraphics gfx, int mouseX, int mouseY) {
        List<SyncReputationPacket.Pending> pendientes = pendientesVisibles();
        if (pendientes.isEmpty()) return;
        int x = ctx.contentX();
        int w = ctx.contentW();
        int y = valoracionesTop();
        gfx.drawString(ctx.font(), Lang.t("gui.telsalio.label.rate_sellers"), x, y, MarketTheme.ACCENT_BRIGHT, false);
        y += 12;
        // At most MAX_RATING_ROWS rows are drawn; further pending ratings wait until the first
        // ones are sent.
        int filas = Math.min(MAX_RATING_ROWS, pendientes.size());
        for (int i = 0; i < filas; i++) {
            SyncReputationPacket.Pending p = pendientes.get(i);
            // Seller and item, trimmed to leave room for the stars.
            String etiqueta = ctx.recortar(p.sellerName() + " (" + p.itemName() + ")", w - (5 * STAR_SIZE) - 20);
            gfx.drawString(ctx.font(), etiqueta, x, y + 2, MarketTheme.TEXT_SECONDARY, false);
            int starsX = x + w - (5 * STAR_SIZE) - 4;
            for (int s = 0; s < 5; s++) {
                int sx = starsX + s * STAR_SIZE;
                // The same hit box as clicEnEstrella, so the gold star is the one a click rates.
                boolean hover = mouseX >= sx && mouseX < sx + STAR_SIZE && mouseY >= y && mouseY < y + STAR_SIZE;
                gfx.drawString(ctx.font(), "★", sx, y + 2, hover ? MarketTheme.TEXT_GOLD : MarketTheme.TEXT_DISABLED, false);
            }
            y += RATING_ROW_H;
        }
    }

    /** A click on a star rates that seller and hides the row until the server syncs. */
    @Override
    public boolean clicRaton(double mouseX, double mouseY, int button) {
        return clicEnEstrella(mouseX, mouseY);
    }

    private boolean clicEnEstrella(double mouseX, double mouseY) {
        List<SyncReputationPacket.Pending> pendientes = pendientesVisibles();
        if (pendientes.isEmpty()) return false;
        // The +12 skips the title line, as in dibujarValoraciones. Rows step by RATING_ROW_H in
        // both methods.
        int y = valoracionesTop() + 12; // first rating row
        int filas = Math.min(MAX_RATING_ROWS, pendientes.size());
        int starsX = ctx.contentX() + ctx.contentW() - (5 * STAR_SIZE) - 4; // same anchoring as dibujarValoraciones
        for (int i = 0; i < filas; i++, y += RATING_ROW_H) {
            if (mouseY < y || mouseY >= y + STAR_SIZE) continue;
            for (int s = 0; s < 5; s++) {
                int sx = starsX + s * STAR_SIZE;
                if (mouseX >= sx && mouseX < sx + STAR_SIZE) {
                    SyncReputationPacket.Pending elegida = pendientes.get(i);
                    // Hide this entry until the server's list no longer contains it.
                    valoracionesEnviadas.put(elegida.id(), System.currentTimeMillis());
                    // s + 1 maps the star index 0..4 to a rating of 1..5.
                    PacketDistributor.sendToServer(
                        new RateSellerPacket(elegida.id(), s + 1, ClientNonce.siguiente()));
                    MarketSounds.click();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pending ratings from the client cache minus those sent within the last {@link #OCULTAR_ENVIADA_MS}; older
     * sent entries are forgotten and shown again if the server still lists them.
     */
    private List<SyncReputationPacket.Pending> pendientesVisibles() {
        List<SyncReputationPacket.Pending> todas = ClientMarketCache.getPendingRatings();
        // With nothing sent recently, the cache list is returned as is.
        if (valoracionesEnviadas.isEmpty()) return todas;
        long ahora = System.currentTimeMillis();
        // Removing through the values view drops whole map entries older than OCULTAR_ENVIADA_MS.
        valoracionesEnviadas.values().removeIf(cuando -> ahora - cuando > OCULTAR_ENVIADA_MS);
        List<SyncReputationPacket.Pending> visibles = new ArrayList<>(todas.size());
        for (SyncReputationPacket.Pending p : todas) {
            if (!valoracionesEnviadas.containsKey(p.id())) visibles.add(p);
        }
        return visibles;
    }

    /** Free slots in the main inventory, client-side. */
    private int huecosLibresInventario() {
        // Without a player, 0 free slots is reported, so any pending entry triggers the "full"
        // warning.
        if (ctx.mc() == null || ctx.mc().player == null) return 0;
        int libres = 0;
        // Only the main inventory list is counted; armor and offhand slots are not.
        for (ItemStack stack : ctx.mc().player.getInventory().items) if (stack.isEmpty()) libres++;
        return libres;
    }
}
