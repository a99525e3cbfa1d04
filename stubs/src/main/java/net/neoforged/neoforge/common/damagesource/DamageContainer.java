// Stand-in for NeoForge's DamageContainer (the host is not served here): the damage of one hit, which
// listeners may change before it is applied.
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
    private float newDamage;

    public DamageContainer(float damage) {
        this.newDamage = damage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }
}
