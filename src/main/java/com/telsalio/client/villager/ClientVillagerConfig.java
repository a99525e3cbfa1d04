package com.telsalio.client.villager;

import com.telsalio.common.villager.VillagerSkins;
import com.telsalio.network.packets.SyncVillagerConfigPacket;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Caché cliente de la config por aldeano, poblada por {@link
 * com.telsalio.network.packets.SyncVillagerConfigPacket}.
 *
 * <p>Sirve a dos cosas:
 * <ul>
 *   <li><b>Identidad de tienda</b> — {@link #esTienda} sabe qué aldeanos son tienda.</li>
 *   <li><b>Ajustes</b> — vía {@link #de}/{@link #pielDe}: nombre, piel (con la
 *       previsualización en curso) y horario de sueño.</li>
 * </ul>
 *
 * <p>Al salir del servidor se limpia TODO para no arrastrar entidades de la partida anterior.
 */
@EventBusSubscriber(modid = "telsalio", value = Dist.CLIENT)
public final class ClientVillagerConfig {

    /**
     * cierraEn and abreEn are stored as received and not read in this class.
     */
    public record Ajustes(String customName, int skinPreset, boolean sleepSchedule, int cierraEn, int abreEn) {}

    /** Aldeanos que SON tienda. */
    private static final Set<Integer> TIENDAS = ConcurrentHashMap.newKeySet();
    /** Solo los que tienen ajustes (piel/nombre/sueño). */
    private static final Map<Integer, Ajustes> AJUSTES = new ConcurrentHashMap<>();

    private ClientVillagerConfig() {}

    /**
     * Shop identity and settings are updated independently, so an entity can lose shop status and
     * still keep its settings.
     */
    public static void aplicar(SyncVillagerConfigPacket packet) {
        if (packet.esTienda()) {
            TIENDAS.add(packet.entidadId());
        } else {
            TIENDAS.remove(packet.entidadId());
        }
        int piel = packet.skinPreset();
        String nombre = packet.customName() == null ? "" : packet.customName();
        // An all-default packet (preset 0, blank or null name, sleep off) removes the entry, so de
        // returns null rather than an empty record.
        if (piel == 0 && nombre.isBlank() && !packet.sleepSchedule()) {
            AJUSTES.remove(packet.entidadId());
        } else {
            AJUSTES.put(packet.entidadId(),
                    new Ajustes(nombre, piel, packet.sleepSchedule(), packet.cierraEn(), packet.abreEn()));
        }
    }

    /**
     * Returns null for entities without settings.
     */
    public static Ajustes de(int entidadId) {
        return AJUSTES.get(entidadId);
    }

    /**
     * Aldeanos sincronizados como tienda. {@link ClientZzzEmitter} los recorre.
     */
    public static Iterable<Integer> tiendas() {
        // Returns the live concurrent set, not a copy; its iterator tolerates aplicar adding or
        // removing ids during a loop.
        return TIENDAS;
    }

    /** Si el aldeano es tienda. */
    public static boolean esTienda(int entidadId) {
        return TIENDAS.contains(entidadId);
    }

    /** Entidad con vista previa en curso (no guardada aún); -1 = ninguna. */
    private static int previewEntidad = -1;

    /** Vista previa de piel en curso. */
    private static int previewPiel = 0;

    /** Pone una previsualización local de piel. */
    public static void previsualizar(int entidadId, int preset) {
        // Only one preview exists at a time; a new call replaces the previous entity's preview.
        previewEntidad = entidadId;
        previewPiel = VillagerSkins.limpiar(preset);
    }

    /** Quita la previsualización. */
    public static void limpiarPrevisualizacion() {
        // Only the id is reset; the stale preset is ignored once no entity matches.
        previewEntidad = -1;
    }


    public static int pielDe(int entidadId) {
        // The preview takes priority over the synced preset, even when the entity has no settings
        // entry. With neither, 0 means vanilla.
        if (entidadId == previewEntidad) return previewPiel;
        Ajustes a = AJUSTES.get(entidadId);
        return a == null ? 0 : a.skinPreset();
    }

    /** Limpia todo (al salir del servidor). */
    public static void reiniciar() {
        AJUSTES.clear();
        limpiarPrevisualizacion();
        // The sleep animation is keyed by the same entity ids, which a new session can reuse, so
        // it is cleared together with this cache.
        ClientSleepAnim.reiniciar();
        TIENDAS.clear();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reiniciar();
    }
}
