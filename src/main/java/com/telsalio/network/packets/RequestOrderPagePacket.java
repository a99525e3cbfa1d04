/*
 * Carries a client's market listing query, covering page, page size, search text, filters, sort
 * order, optional cursor and ranking wish, to the server, which stores it on the player's open
 * MarketMenu. The compact constructor replaces null text and enums with defaults, so the codec
 * only has to handle a null cursor. The handler first records the query, then passes it through
 * the page-query rate limit. If allowed, it sends the order listing and, when a ranking was newly
 * asked for, the stats.
 */
package com.telsalio.network.packets;

import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.PacketRateLimiter;
import com.telsalio.server.market.MarketManager;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestOrderPagePacket(
        int pagina,
        int tamanoPagina,
        String busqueda,
        boolean soloMias,
        boolean soloAsequibles,
        boolean quiereRanking,
        UUID cursorId,
        int cursorPagina,
        MarketMenu.Orden orden,
        MarketMenu.FiltroTipo filtroTipo
) implements CustomPacketPayload {
    /**
     * Normalizes nulls before any field is read: an empty search, PRECIO_ASC and TODAS. The cursor
     * is left null on purpose, because encode uses null to mean no cursor.
     */
    public RequestOrderPagePacket {
        busqueda = busqueda == null ? "" : busqueda;
        orden = orden == null ? MarketMenu.Orden.PRECIO_ASC : orden;
        filtroTipo = filtroTipo == null ? MarketMenu.FiltroTipo.TODAS : filtroTipo;
    }

    /**
     * Query with no cursor, using -1 as the cursor page and the default order and type filter.
     */
    public RequestOrderPagePacket(int pagina,
                                  int tamanoPagina,
                                  String busqueda,
                                  boolean soloMias,
                                  boolean soloAsequibles,
                                  boolean quiereRanking) {
        this(pagina, tamanoPagina, busqueda, soloMias, soloAsequibles, quiereRanking,
                null, -1, MarketMenu.Orden.PRECIO_ASC, MarketMenu.FiltroTipo.TODAS);
    }

    /**
     * Query with a cursor but the default order and type filter.
     */
    public RequestOrderPagePacket(int pagina,
                                  int tamanoPagina,
                                  String busqueda,
                                  boolean soloMias,
                                  boolean soloAsequibles,
                                  boolean quiereRanking,
                                  UUID cursorId,
                                  int cursorPagina) {
        this(pagina, tamanoPagina, busqueda, soloMias, soloAsequibles, quiereRanking,
                cursorId, cursorPagina, MarketMenu.Orden.PRECIO_ASC, MarketMenu.FiltroTipo.TODAS);
    }

    public static final CustomPacketPayload.Type<RequestOrderPagePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("telsalio", "request_order_page"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOrderPagePacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), buf -> decode(buf));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Writes the fields in the exact order decode reads them, so adding or moving a field means
     * changing both methods together.
     */
    private static void encode(RegistryFriendlyByteBuf buf, RequestOrderPagePacket packet) {
        buf.writeVarInt(packet.pagina());
        buf.writeVarInt(packet.tamanoPagina());
        // The same 64-character bound is used by readUtf in decode, so a longer search cannot be
        // sent.
        buf.writeUtf(packet.busqueda(), 64);
        buf.writeBoolean(packet.soloMias());
        buf.writeBoolean(packet.soloAsequibles());
        buf.writeBoolean(packet.quiereRanking());
        // The enums travel as single-byte ordinals, so reordering either enum's constants changes
        // what earlier encoded values mean.
        buf.writeByte(packet.orden().ordinal());
        buf.writeByte(packet.filtroTipo().ordinal());
        // A presence flag goes before the optional cursor, and the cursor UUID and page are only
        // written when it is true.
        boolean hayCursor = packet.cursorId() != null;
        buf.writeBoolean(hayCursor);
        if (hayCursor) {
            buf.writeUUID(packet.cursorId());
            // Clamped because a VarInt here is read back as-is. For example, a cursorId sent with
            // cursorPagina -1 arrives as page 0.
            buf.writeVarInt(Math.max(0, packet.cursorPagina()));
        }
    }

    private static RequestOrderPagePacket decode(RegistryFriendlyByteBuf buf) {
        int pagina = buf.readVarInt();
        int tamanoPagina = buf.readVarInt();
        String busqueda = buf.readUtf(64);
        boolean soloMias = buf.readBoolean();
        boolean soloAsequibles = buf.readBoolean();
        boolean quiereRanking = buf.readBoolean();
        MarketMenu.Orden orden = MarketMenu.Orden.porIndice(buf.readByte());
        MarketMenu.FiltroTipo filtroTipo = MarketMenu.FiltroTipo.porIndice(buf.readByte());
        UUID cursorId = null;
        int cursorPagina = -1;
        // Without the flag, the cursor stays null and the page stays -1, the same values the short
        // constructors use.
        if (buf.readBoolean()) {
            cursorId = buf.readUUID();
            cursorPagina = buf.readVarInt();
        }
        return new RequestOrderPagePacket(
                pagina, tamanoPagina, busqueda, soloMias, soloAsequibles, quiereRanking,
                cursorId, cursorPagina, orden, filtroTipo);
    }

    /**
     * Acts only on the market menu the server already holds open for this player, so the query can
     * never target another container.
     */
    public static void handle(RequestOrderPagePacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (!(player.containerMenu instanceof MarketMenu menu)) return;
        // The query is stored before the rate limit check, so a throttled request still replaces
        // the previous one.
        menu.setConsulta(packet.pagina(), packet.tamanoPagina(), packet.busqueda(), packet.soloMias(),
                packet.soloAsequibles(), packet.cursorId(), packet.cursorPagina(),
                packet.orden(), packet.filtroTipo());
        // Ranking is only marked pending when it turns on. If it was already on, later pages do
        // not resend stats.
        if (packet.quiereRanking() && !menu.quiereRanking) {
            menu.rankingPendiente = true;
        }
        menu.quiereRanking = packet.quiereRanking();

        // Rate limit: si se supera, la consulta queda marcada como pendiente.
        if (!PacketRateLimiter.allowPageQuery(player)) {
            // The stored query is flagged as unanswered. A pending ranking also stays set, so it
            // goes out with the next allowed query.
            menu.consultaPendiente = true;
            return;
        }
        menu.consultaPendiente = false;
        MarketManager.broadcastOrdersTo(player);
        // Stats are sent at most once for each pending ranking, because the flag is cleared before
        // sending.
        if (menu.rankingPendiente) {
            menu.rankingPendiente = false;
            MarketManager.sendStats(player);
        }
    }
}
