package com.telsalio.server.trade;

import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.common.menu.TradeMenu;
import com.telsalio.common.util.Enfriamiento;
import com.telsalio.network.packets.SyncTradeStatePacket;
import com.telsalio.server.audit.AuditLog;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MailboxData;
import com.telsalio.server.data.MarketStateData;
import com.telsalio.server.data.TradeStatsData;
import com.telsalio.server.market.EntregaSegura;
import com.telsalio.server.market.MarketEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Coordinador del comercio directo entre jugadores. Todo el estado vive
 * en memoria; nada se persiste.
 *
 * Ciclo de vida:
 *   1. {@link #invitar} registra una invitacion pendiente (30s).
 *   2. {@link #aceptar} la materializa en una {@link TradeSession} y
 *      abre la misma pantalla a los dos.
 *   3. Cada cambio de monedas, "listo" o "confirmar" empuja un
 *      {@code SyncTradeStatePacket} a los dos lados.
 *   4. Cuando los dos confirman, {@link #ejecutar} re-valida desde cero
 *      (presencia, vida, bloqueo, rango, huecos libres, monedas) e
 *      intercambia.
 *
 * Ademas, {@link #tick} vigila las sesiones abiertas y empuja el estado
 * cuando la sesion queda sucia o su reloj se agota.
 *
 * Invitar y aceptar exigen 5 bloques de distancia; con la sesion ya
 * abierta el limite es de 8 bloques.
 */
public final class TradeManager {
    /**
     * Static-only holder; no instances.
     */
    private TradeManager() {}

    /** Distancia maxima para invitar (5 bloques, al quadrado para no usar sqrt). */
    private static final double RANGO_INVITAR_SQ = 5.0 * 5.0;
    /** Distancia maxima con la sesion ya abierta (8 bloques). */
    private static final double RANGO_SESION_SQ = 8.0 * 8.0;
    private static final long INVITACION_MS = 30_000L;
    private static final long GESTO_ESPERA_MS = 3_000L;

    private static final Enfriamiento<UUID> GESTO =
            new Enfriamiento<>(GESTO_ESPERA_MS);

    /**
     * de is the inviter, nombreDe is the inviter's name when invited, and cuandoMs is the creation
     * time in milliseconds.
     */
    private record Invitacion(UUID de, String nombreDe, long cuandoMs) {}

    /** Invitacion pendiente, indexada por el invitado. */
    private static final Map<UUID, Invitacion> INVITACIONES = new HashMap<>();
    /** Indice rapido jugador -> sesion (cada sesion aparece dos veces). */
    private static final Map<UUID, TradeSession> SESIONES = new HashMap<>();

    /**
     * Returns null when the player is not in a session.
     */
    public static TradeSession sesionDe(UUID jugador) {
        return SESIONES.get(jugador);
    }

    public static boolean estaComerciando(UUID jugador) {
        return SESIONES.containsKey(jugador);
    }

    // --- Invitaciones -----------------------------------------------------

    /** Crea la invitacion y avisa a los dos. */
    public static Component invitar(ServerPlayer origen, ServerPlayer destino) {
        if (destino == null || origen == null) {
            return Component.translatable("message.telsalio.trade_player_not_found");
        }
        if (origen.getUUID().equals(destino.getUUID())) {
            return Component.translatable("message.telsalio.trade_not_yourself");
        }
        MinecraftServer server = origen.getServer();
        if (server == null) {
            return Component.translatable("message.telsalio.trade_player_not_found");
        }
        Component cierre = MarketStateData.motivoCierre(server);
        if (cierre != null) return cierre;
        TradeStatsData stats = TradeStatsData.get(server);
        if (stats.isFrozen(origen.getUUID()) || stats.isFrozen(destino.getUUID())) {
            return Component.translatable("message.telsalio.account_frozen");
        }
        if (estaComerciando(origen.getUUID()) || estaComerciando(destino.getUUID())) {
            return Component.translatable("message.telsalio.trade_already_trading");
        }
        // Dimensions are compared by level identity. With the squared limit of 25, a distance of
        // 5.0 blocks passes and 5.1 blocks (26.01) fails.
        if (origen.level() != destino.level()
                || origen.distanceToSqr(destino) > RANGO_INVITAR_SQ) {
            return Component.translatable("message.telsalio.trade_too_far");
        }

        // Invitacion cruzada: si el objetivo ya invito a este, se acepta
        // directamente en vez de duplicar invitaciones pendientes.
        Invitacion mia = INVITACIONES.get(origen.getUUID());
        // An expired crossed invitation is ignored. The code then falls through and records a new
        // invitation to destino.
        if (mia != null && mia.de().equals(destino.getUUID()) && !caducada(mia)) {
            return aceptar(origen);
        }

        // Each invitee has one slot, so a newer invitation replaces any pending one from another
        // player.
        INVITACIONES.put(destino.getUUID(),
                new Invitacion(origen.getUUID(),
                        origen.getGameProfile().getName(), System.currentTimeMillis()));
        origen.sendSystemMessage(Component.translatable("message.telsalio.trade_sent",
                destino.getGameProfile().getName()));
        destino.sendSystemMessage(invitacionClicable(origen.getGameProfile().getName()));
        // Null means success. Any non-null result is a failure message for the caller to show.
        return null;
    }

    /**
     * Atajo por gesto sobre el jugador (con cooldown anti-spam): el fallo
     * va a la barra de accion del emisor; en cooldown no dice nada.
     */
    public static void invitarConGesto(ServerPlayer origen, ServerPlayer destino) {
        if (origen == null || destino == null) return;
        // While GESTO refuses this player, nothing is sent and no invitation is made.
        if (!GESTO.intentar(origen.getUUID(), System.currentTimeMillis())) return;
        Component fallo = invitar(origen, destino);
        if (fallo != null) {
            // true shows the message on the action bar instead of in chat.
            origen.displayClientMessage(fallo, true);
        }
    }

    /**
     * Mensaje de invitacion para el invitado, con los dos botones
     * clicables de /trade accept|decline.
     */
    private static Component invitacionClicable(String nombreOrigen) {
        Component aceptar = Component.translatable("message.telsalio.trade_accept_button").withStyle(
                Style.EMPTY.withColor(ChatFormatting.GREEN)
                        .withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/trade accept"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("message.telsalio.trade_accept_hint"))));
        Component rechazar = Component.translatable("message.telsalio.trade_decline_button").withStyle(
                Style.EMPTY.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/trade decline")));
        return Component.translatable("message.telsalio.trade_invite", nombreOrigen)
                .append(Component.literal(" "))
                .append(aceptar)
                .append(Component.literal(" "))
                .append(rechazar);
    }

    private static boolean caducada(Invitacion inv) {
        // The check uses a strict greater-than, so an invitation exactly 30000 ms old is still
        // valid.
        return System.currentTimeMillis() - inv.cuandoMs() > INVITACION_MS;
    }

    /** Acepta la invitacion pendiente y abre la negociacion en ambos lados. */
    public static Component aceptar(ServerPlayer destino) {
        // The invitation is removed before any check, so every failure below still uses it up and
        // the inviter has to invite again.
        Invitacion inv = INVITACIONES.remove(destino.getUUID());
        if (inv == null || caducada(inv)) {
            return Component.translatable("message.telsalio.trade_no_invite");
        }
        MinecraftServer server = destino.getServer();
        if (server == null) {
            return Component.translatable("message.telsalio.trade_no_invite");
        }
        ServerPlayer origen = server.getPlayerList().getPlayer(inv.de());
        if (origen == null) {
            return Component.translatable("message.telsalio.trade_partner_gone");
        }
        // Checked again because either player may have entered another session since the
        // invitation was sent.
        if (estaComerciando(origen.getUUID()) || estaComerciando(destino.getUUID())) {
            return Component.translatable("message.telsalio.trade_already_trading");
        }
        // Accepting uses the 5-block invite range, not the 8-block session range.
        if (origen.level() != destino.level()
                || origen.distanceToSqr(destino) > RANGO_INVITAR_SQ) {
            return Component.translatable("message.telsalio.trade_too_far");
        }

        TradeSession sesion = new TradeSession(origen, destino);
        // Both players map to the same session object, and olvidar removes both keys.
        SESIONES.put(origen.getUUID(), sesion);
        SESIONES.put(destino.getUUID(), sesion);
        // Screens must open before the first push, because empujarEstadoA skips any player whose
        // containerMenu is not a TradeMenu.
        abrirPantalla(origen, sesion);
        abrirPantalla(destino, sesion);
        empujarEstado(server, sesion);
        AuditLog.adminAction("SYSTEM", "TRADE_OPEN",
                "a=" + sesion.aNombre + " | b=" + sesion.bNombre
                        + " | session=" + sesion.id);
        return null;
    }

    /**
     * Rechaza la invitacion pendiente y avisa al origen (si sigue
     * conectado).
     */
    public static Component rechazar(ServerPlayer destino) {
        Invitacion inv = INVITACIONES.remove(destino.getUUID());
        if (inv == null) {
            return Component.translatable("message.telsalio.trade_no_invite");
        }
        MinecraftServer server = destino.getServer();
        // With no server, the inviter is not notified.
        ServerPlayer origen = server == null
                ? null : server.getPlayerList().getPlayer(inv.de());
        if (origen != null) {
            origen.sendSystemMessage(Component.translatable("message.telsalio.trade_declined_by",
                    destino.getGameProfile().getName()));
        }
        return Component.translatable("message.telsalio.trade_declined");
    }

    // --- Pantalla ---------------------------------------------------------

    private static void abrirPantalla(ServerPlayer player, TradeSession sesion) {
        // The factory runs for the player opening the menu. p gets its own offer as the editable
        // side and the partner's offer as the other side.
        MenuProvider provider = new SimpleMenuProvider(
                (windowId, inv, p) -> new TradeMenu(windowId, inv,
                        sesion.ofertaDe(p.getUUID()),
                        sesion.ofertaDelOtro(p.getUUID()),
                        sesion.id),
                Component.translatable("gui.telsalio.title.trade",
                        sesion.nombreDe(sesion.otro(player.getUUID()))));
        player.openMenu(provider, buf -> {
            buf.writeUUID(sesion.id);
            buf.writeBoolean(false);
        });
    }

    // --- Estado en vivo ---------------------------------------------------

    /** Empuja a cada cliente la version de SU vista de la sesion. */
    public static void empujarEstado(MinecraftServer server, TradeSession sesion) {
        empujarEstadoA(server, sesion, sesion.aId);
        empujarEstadoA(server, sesion, sesion.bId);
    }

    private static void empujarEstadoA(MinecraftServer server,
                                       TradeSession sesion, UUID quien) {
        ServerPlayer player = server.getPlayerList().getPlayer(quien);
        // Players who are offline or not on the trade screen get no packet, and their menu's
        // bloqueado flag is left untouched.
        if (player == null || !(player.containerMenu instanceof TradeMenu menu)) return;
        menu.bloqueado = sesion.bloqueada();
        PacketDistributor.sendToPlayer(player,
                new SyncTradeStatePacket(
                        sesion.nombreDe(sesion.otro(quien)),
                        sesion.monedasDe(quien),
                        sesion.monedasDelOtro(quien),
                        sesion.listoDe(quien),
                        sesion.listoDelOtro(quien),
                        sesion.confirmadoDe(quien),
                        sesion.confirmadoDelOtro(quien),
                        sesion.esperaRestante(),
                        EconomyData.get(server).getBalance(quien)));
    }

    public static void marcarListo(ServerPlayer player, boolean valor) {
        MinecraftServer server = player.getServer();
        TradeSession sesion = server == null ? null : sesionDe(player.getUUID());
        if (sesion == null || sesion.estaCerrada()) return;
        // A push happens only when setListo reports a change.
        if (sesion.setListo(player.getUUID(), valor)) {
            empujarEstado(server, sesion);
        }
    }

    /** Ofrece monedas, topadas al saldo actual del jugador. */
    public static void ofrecerMonedas(ServerPlayer player, long cantidad) {
        MinecraftServer server = player.getServer();
        TradeSession sesion = server == null ? null : sesionDe(player.getUUID());
        if (sesion == null || sesion.estaCerrada()) return;
        long saldo = EconomyData.get(server).getBalance(player.getUUID());
        // The offer is capped at the balance read now. For example, a balance of 120 and a request
        // of 500 offers 120. Payment is checked again by removeBalance in ejecutar.
        if (sesion.setMonedas(player.getUUID(), Math.min(cantidad, saldo))) {
            empujarEstado(server, sesion);
        } else {
            // Rechazo: reenvia el estado real del servidor al cliente que lo pidio.
            empujarEstadoA(server, sesion, player.getUUID());
        }
    }

    /**
     * Motivo por el que la negociacion debe cancelarse antes del
     * intercambio, o null si puede proseguir. Lo usan {@link #confirmar}
     * y {@link #ejecutar}.
     */
    private static String motivoBloqueo(MinecraftServer server, TradeSession sesion) {
        // This returns a translation key rather than a Component, so cancelar can pass it on as
        // the reason.
        String cierre = MarketStateData.claveCierre(server);
        if (cierre != null) return cierre;
        TradeStatsData stats = TradeStatsData.get(server);
        if (stats.isFrozen(sesion.aId) || stats.isFrozen(sesion.bId)) {
            return "message.telsalio.account_frozen";
        }
        return null;
    }

    /**
     * Marca el propio interruptor de confirmacion. Si ambos han
     * confirmado, dispara el intercambio, re-validado por
     * {@link #ejecutar}.
     */
    public static void confirmar(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        TradeSession sesion = server == null ? null : sesionDe(player.getUUID());
        if (sesion == null || sesion.estaCerrada()) return;
        // Cualquier bloqueo (cierre del mercado o cuenta congelada)
        // cancela la negociacion antes de tocar ningun interruptor.
        String bloqueo = motivoBloqueo(server, sesion);
        if (bloqueo != null) {
            cancelar(server, sesion, bloqueo);
            return;
        }
        // When setConfirmado returns false, nothing is pushed or executed.
        if (!sesion.setConfirmado(player.getUUID())) return;
        if (sesion.ambosConfirmados()) {
            ejecutar(server, sesion);
        } else {
            empujarEstado(server, sesion);
        }
    }

    // --- Ejecucion (coordinador) -----------------------------------------

    /**
     * Intercambio final, con todo re-validado:
     *   - presencia de ambos, con cada uno vivo;
     *   - cierre del mercado y congelacion de cuenta (v. {@link #motivoBloqueo});
     *   - misma dimension y distancia;
     *   - huecos libres para recibir lo del otro lado;
     *   - saldos de monedas suficientes.
     * Los fallos de presencia, bloqueo y distancia cancelan la sesion;
     * los de huecos y monedas solo reinician las fases.
     */
    private static void ejecutar(MinecraftServer server, TradeSession sesion) {
        ServerPlayer a = server.getPlayerList().getPlayer(sesion.aId);
        ServerPlayer b = server.getPlayerList().getPlayer(sesion.bId);
        // A dead player counts the same as an absent one.
        if (a == null || b == null || !a.isAlive() || !b.isAlive()) {
            cancelar(server, sesion, "message.telsalio.trade_partner_gone");
            return;
        }
        String bloqueo = motivoBloqueo(server, sesion);
        if (bloqueo != null) {
            cancelar(server, sesion, bloqueo);
            return;
        }
        // At execution the 8-block session limit applies (64 squared).
        if (a.level() != b.level()
                || a.distanceToSqr(b) > RANGO_SESION_SQ) {
            cancelar(server, sesion, "message.telsalio.trade_too_far");
            return;
        }

        // This counts stacks offered, not items. It is compared with fully empty slots only, so
        // stacks that could merge into partial slots still need an empty slot each.
        int paraA = sesion.stacksOfrecidosPor(sesion.bId); // lo que A recibe
        int paraB = sesion.stacksOfrecidosPor(sesion.aId); // lo que B recibe
        // A is checked first, so when both inventories are full only A is named as the cause.
        if (huecosLibres(a) < paraA) {
            abortar(server, sesion, a, b,
                    "message.telsalio.trade_your_inventory_full",
                    "message.telsalio.trade_their_inventory_full");
            return;
        }
        if (huecosLibres(b) < paraB) {
            abortar(server, sesion, b, a,
                    "message.telsalio.trade_your_inventory_full",
                    "message.telsalio.trade_their_inventory_full");
            return;
        }

        EconomyData economia = EconomyData.get(server);
        long monedasA = sesion.monedasDe(sesion.aId);
        long monedasB = sesion.monedasDe(sesion.bId);
        // A is debited first. If B's debit fails, A's amount is credited back below, so no coins
        // leave either account on a failed payment.
        if (!economia.removeBalance(sesion.aId, monedasA)) {
            abortar(server, sesion, a, b,
                    "message.telsalio.trade_you_cannot_pay",
                    "message.telsalio.trade_they_cannot_pay");
            return;
        }
        if (!economia.removeBalance(sesion.bId, monedasB)) {
            economia.addBalance(sesion.aId, monedasA); // deshacer la mitad
            abortar(server, sesion, b, a,
                    "message.telsalio.trade_you_cannot_pay",
                    "message.telsalio.trade_they_cannot_pay");
            return;
        }
        // Credits run only after both debits succeed. For example, if A offers 100 and B offers
        // 40, A ends 60 lower and B ends 60 higher.
        economia.addBalance(sesion.aId, monedasB);
        economia.addBalance(sesion.bId, monedasA);

        // Se vacian las ofertas y se cierra la sesion antes de entregar.
        List<ItemStack> deA = sesion.vaciarOferta(sesion.aId);
        List<ItemStack> deB = sesion.vaciarOferta(sesion.bId);
        sesion.marcarCerrada();
        // Once forgotten, the session is no longer seen by tick and the players count as free to
        // trade.
        olvidar(sesion);

        // Each side receives the other's offer: A's stacks go to b and B's stacks go to a.
        entregar(b, deA);
        entregar(a, deB);

        MarketEvents.directTradeCompleted(server, sesion.id,
                a, deA, monedasA, b, deB, monedasB);

        AuditLog.adminAction("SYSTEM", "TRADE_DONE",
                "a=" + sesion.aNombre + " (" + deA.size() + " stacks, " + monedasA
                        + " coins) | b=" + sesion.bNombre + " (" + deB.size()
                        + " stacks, " + monedasB + " coins) | session=" + sesion.id);

        avisar(a, "message.telsalio.trade_done", sesion.bNombre);
        avisar(b, "message.telsalio.trade_done", sesion.aNombre);

        // Screens are closed last, after items, events, audit and messages.
        a.closeContainer();
        b.closeContainer();
    }

    /**
     * Aborta una ejecucion sin cerrar la sesion: reinicia las fases,
     * avisa al culpable y al otro (con el nombre del culpable) y empuja
     * el estado a ambos.
     */
    private static void abortar(MinecraftServer server, TradeSession sesion,
                                ServerPlayer culpable, ServerPlayer otro, String claveCulpable, String claveOtro) {
        // Phases are reset so that both players must mark ready and confirm again before another
        // execution.
        sesion.reiniciarFases();
        avisar(culpable, claveCulpable);
        avisar(otro, claveOtro, culpable.getGameProfile().getName());
        empujarEstado(server, sesion);
    }

    /** Huecos vacios del inventario principal. */
    private static int huecosLibres(ServerPlayer player) {
        int libres = 0;
        // Only the main inventory list is counted; armor and offhand slots are not.
        for (ItemStack s : player.getInventory().items) {
            if (s.isEmpty()) libres++;
        }
        return libres;
    }

    private static void entregar(ServerPlayer player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            EntregaSegura.entregar(player, stack, OrigenBuzon.COMPRA);
        }
        // Sincroniza el inventario con el cliente.
        player.inventoryMenu.broadcastChanges();
    }

    // --- Cancelacion, salidas y vigilancia --------------------------------

    /**
     * Cierra la sesion devolviendo la oferta de cada lado. Con
     * {@code claveMotivo} null no se avisa a nadie. Una sesion ya cerrada
     * se ignora.
     */
    public static void cancelar(MinecraftServer server, TradeSession sesion, String claveMotivo) {
        // A null or already closed session is a no-op. This makes repeated cancels from tick,
        // alSalir or resetServerState harmless.
        if (sesion == null || sesion.estaCerrada()) return;
        // Se cierra antes de devolver, para que una reentrada retorne de inmediato.
        sesion.marcarCerrada();
        olvidar(sesion);
        // A's offer is returned before B's.
        devolver(server, sesion, sesion.aId, claveMotivo);
        devolver(server, sesion, sesion.bId, claveMotivo);
        AuditLog.adminAction("SYSTEM", "TRADE_CANCEL",
                "a=" + sesion.aNombre + " | b=" + sesion.bNombre
                + " | reason=" + claveMotivo + " | session=" + sesion.id);
    }

    /**
     * Entrega la oferta de UN lado a su dueño. Si esta desconectado o
     * muerto, los stacks van a su buzon como reembolso.
     */
    private static void devolver(MinecraftServer server,
                                  TradeSession sesion, UUID quien, String claveMotivo) {
        // The offer is emptied before presence is checked, so the stacks leave the session in
        // every branch below.
        List<ItemStack> suyo = sesion.vaciarOferta(quien);
        ServerPlayer player = server.getPlayerList().getPlayer(quien);
        // Disconnected or dead players get their stacks through the mailbox instead of the
        // inventory.
        boolean ausente = player == null || !player.isAlive();
        if (!ausente) {
            entregar(player, suyo);
            if (claveMotivo != null) avisar(player, claveMotivo);
            if (player.containerMenu instanceof TradeMenu) player.closeContainer();
            return;
        }
        // Muerto pero conectado: se le avisa y se le cierra la pantalla igual.
        if (player != null) {
            if (claveMotivo != null) avisar(player, claveMotivo);
            if (player.containerMenu instanceof TradeMenu) player.closeContainer();
        }
        // With an empty offer nothing is written to the mailbox and nothing is audited.
        if (!suyo.isEmpty()) {
            MailboxData buzon = MailboxData.get(server);
            for (ItemStack stack : suyo) buzon.addPending(quien, stack, OrigenBuzon.REEMBOLSO);
            AuditLog.adminAction("SYSTEM", "TRADE_RETURN_MAILBOX",
                    "player=" + sesion.nombreDe(quien) + " | stacks=" + suyo.size());
        }
    }

    private static void olvidar(TradeSession sesion) {
        SESIONES.remove(sesion.aId);
        SESIONES.remove(sesion.bId);
    }

    /**
     * A null player or null key sends nothing.
     */
    private static void avisar(ServerPlayer player, String clave, Object... args) {
        if (player != null && clave != null) {
            player.sendSystemMessage(Component.translatable(clave, args));
        }
    }

    // --- Entrada/salida/vigilancia ---------------------------------------

    /** Al desconectar: invitaciones propias y sesion activa mueren con la conexion. */
    public static void alSalir(MinecraftServer server, UUID jugador) {
        // This removes the invitation addressed to the player. The removeIf below removes the ones
        // the player sent.
        INVITACIONES.remove(jugador);
        GESTO.olvidar(jugador);
        INVITACIONES.entrySet().removeIf(e -> e.getValue().de().equals(jugador));
        TradeSession sesion = sesionDe(jugador);
        if (sesion != null) {
            cancelar(server, sesion, "message.telsalio.trade_cancelled");
        }
    }

    /**
     * Vigilancia del tick del servidor: purga invitaciones caducadas y
     * cancela las sesiones cuyos participantes faltan, han muerto, han
     * cerrado la pantalla o se han alejado.
     */
    public static void tick(MinecraftServer server) {
        if (!INVITACIONES.isEmpty()) {
            INVITACIONES.entrySet().removeIf(e -> caducada(e.getValue()));
        }
        // El cooldown anti-spam de gesto se poda cada segundo, no cada tick.
        if (server.getTickCount() % 20 == 0 && GESTO.tamano() > 0) {
            GESTO.purgar(System.currentTimeMillis());
        }
        if (SESIONES.isEmpty()) return;
        // Snapshot: cancelar() modifica SESIONES mientras se recorre.
        List<TradeSession> abiertas = new ArrayList<>(new LinkedHashSet<>(SESIONES.values()));
        for (TradeSession sesion : abiertas) {
            ServerPlayer a = server.getPlayerList().getPlayer(sesion.aId);
            ServerPlayer b = server.getPlayerList().getPlayer(sesion.bId);
            // The order of these checks decides which message is shown when several apply at once.
            if (a == null || b == null || !a.isAlive() || !b.isAlive()) {
                cancelar(server, sesion, "message.telsalio.trade_partner_gone");
                continue;
            }
            // Ambos deben seguir con la pantalla de comercio abierta.
            if (!(a.containerMenu instanceof TradeMenu)
                    || !(b.containerMenu instanceof TradeMenu)) {
                cancelar(server, sesion, "message.telsalio.trade_cancelled");
                continue;
            }
            if (a.level() != b.level()
                    || a.distanceToSqr(b) > RANGO_SESION_SQ) {
                cancelar(server, sesion, "message.telsalio.trade_too_far");
                continue;
            }
            // The session clock advances only for sessions that passed every check above.
            boolean relojAgotado = sesion.tick();
            // La marca sucia se consume en cada tick; se empuja un solo
            // estado si habia marca o si el reloj se agoto.
            if (sesion.consumirSucio() || relojAgotado) {
                empujarEstado(server, sesion);
            }
        }
    }

    /**
     * Cancela todas las sesiones de comercio en curso sin avisar a los
     * participantes y limpia el estado en memoria.
     */
    public static void resetServerState(MinecraftServer server) {
        if (server != null) {
            // The copy is needed because cancelar edits SESIONES. Each session appears twice, and
            // the second call returns early.
            for (TradeSession sesion : new ArrayList<>(SESIONES.values())) {
                cancelar(server, sesion, null);
            }
        }
        SESIONES.clear();
        INVITACIONES.clear();
        GESTO.limpiar();
    }
}
