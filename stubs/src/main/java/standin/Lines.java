// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** The console lines of ../shared/console.md: each is one thing a player or the console does. */
public final class Lines {
    private final StandInServer s;
    private boolean stopped;

    public Lines(StandInServer server) { s = server; }

    public boolean stopped() { return stopped; }

    /** Runs one line; a line that cannot run says why on the console. */
    public void run(String line) {
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#") && !t.matches("#\\d+ .*") || stopped) return;
        try { exec(t); } catch (Exception e) { s.print("[console] error: " + StandInServer.describe(e)); }
        s.respawnAll();
    }

    private void exec(String line) throws Exception {
        String[] w = line.split(" +");
        switch (w[0]) {
            case "join" -> { s.join(w[1], w.length > 2 && w[2].equals("op")); return; }
            case "quit" -> { s.quit(player(w[1])); return; }
            case "perm" -> { player(w[1]).nodes.add(w[2].toLowerCase()); return; }
            case "console" -> { s.dispatchCommand(s.getConsoleSender(), line.substring(line.indexOf('/') + 1)); return; }
            case "spawn" -> { s.spawn(s.world, loc(w, 2), EntityType.valueOf(w[1].toUpperCase()), null, CreatureSpawnEvent.SpawnReason.NATURAL); return; }
            case "biome" -> { s.world.biome = Biome.valueOf(w[1].toUpperCase()); return; }
            case "explode" -> { explode(loc(w, 1), Double.parseDouble(w[4])); return; }
            case "tick" -> { int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; for (int i = 0; i < n; i++) s.tick(); return; }
            case "time" -> { s.world.setTime(Long.parseLong(w[1])); return; }
            case "inv" -> { inv(player(w[1])); return; }
            case "view" -> { StandInPlayer p = player(w[1]); if (p.view == null) s.print("[" + p.name + " view] none"); else { s.print("[" + p.name + " view] " + p.view.getTitle()); s.printSlots(p.view.top); } return; }
            case "entities" -> { entities(); return; }
            case "block" -> { Block b = s.block(w[1], w[2], w[3]); s.print("[block] " + w[1] + " " + w[2] + " " + w[3] + " " + b.getType()); return; }
            case "restart" -> { s.restart(); return; }
            case "stop" -> { for (StandInPlayer p : new ArrayList<>(s.online.values())) s.quit(p); s.unload(); stopped = true; return; }
            default -> { }
        }
        if (w.length > 1 && w[0].startsWith("#") || w.length > 1 && w[1].equals("attack")) { attack(w); return; }
        StandInPlayer p = player(w[0]);
        if (w.length > 1 && w[1].startsWith("/")) { p.performCommand(line.substring(line.indexOf('/') + 1)); return; }
        switch (w[1]) {
            case "chat" -> p.chat(line.substring(line.indexOf("chat") + 5));
            case "click" -> click(p, Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
            case "drag" -> drag(p, Arrays.copyOfRange(w, 2, w.length));
            case "close" -> p.closeInventory();
            case "give" -> { ItemStack i = new ItemStack(StandInServer.material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1); p.getInventory().addItem(i).values().forEach(x -> s.drop(p.location, x)); }
            case "hold" -> hold(p, Integer.parseInt(w[2]));
            // The hands are swapped with no PlayerSwapHandItemsEvent, which Paper fires first and
            // lets plug-ins cancel.
            case "offhand" -> { PlayerInventory i = p.getInventory(); ItemStack main = i.getItem(i.getHeldItemSlot()); i.setItemInMainHand(i.getItem(40)); i.setItemInOffHand(main); }
            case "equip" -> equip(p);
            case "use" -> use(p, w.length > 4 ? s.block(w[2], w[3], w[4]) : null);
            case "break" -> breakBlock(p, s.block(w[2], w[3], w[4]));
            case "place" -> place(p, StandInServer.material(w[2]), s.block(w[3], w[4], w[5]));
            case "move" -> move(p, loc(w, 2));
            case "fish" -> fish(p);
            case "hit" -> s.damage(living(w[2]), Double.parseDouble(w[3]), p, EntityDamageEvent.DamageCause.ENTITY_ATTACK);
            case "shoot" -> shoot(p, living(w[2]), Double.parseDouble(w[3]));
            case "hurt" -> s.damage(p, Double.parseDouble(w[2]), null, EntityDamageEvent.DamageCause.FALL);
            case "pickup" -> pickup(p);
            default -> s.print("[console] unknown line: " + line);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = s.online.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private Living living(String ref) {
        if (ref.startsWith("#")) {
            int id = Integer.parseInt(ref.substring(1));
            for (BaseEntity e : s.world.entities.values()) if (e.id == id && e instanceof Living l && e.self() instanceof LivingEntity) return l;
            throw new IllegalArgumentException("No living entity " + ref);
        }
        return player(ref);
    }

    private Location loc(String[] w, int at) { return new Location(s.world, Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2])); }

    private void attack(String[] w) { s.damage(player(w[2]), Double.parseDouble(w[3]), living(w[0]).self(), EntityDamageEvent.DamageCause.ENTITY_ATTACK); }

    private void shoot(StandInPlayer p, Living target, double dmg) {
        // The arrow hits at once and is removed right after the damage, with no flight and no
        // ProjectileHitEvent, unlike Paper, where a launched arrow travels and fires that event
        // before the damage.
        StandInEntity arrow = new StandInEntity(s, EntityType.ARROW, p.eye());
        arrow.shooter = p;
        s.add(arrow);
        s.damage(target, dmg, arrow.self(), EntityDamageEvent.DamageCause.PROJECTILE);
        arrow.remove();
    }

    private void click(StandInPlayer p, int raw, String how) {
        View v = p.view;
        if (v == null) { s.print("[console] " + p.name + " has no open view"); return; }
        ClickType type = switch (how) { case "right" -> ClickType.RIGHT; case "shift" -> ClickType.SHIFT_LEFT; case "shiftright" -> ClickType.SHIFT_RIGHT; default -> ClickType.LEFT; };
        ItemStack cur = raw >= 0 && raw < v.countSlots() ? v.getItem(raw) : null, cursor = p.cursor;
        InventoryAction action;
        // Only these actions occur: Paper reports PLACE_SOME when the slot cannot take the whole
        // cursor stack, and DROP_ALL_CURSOR for a click outside the window, which here becomes
        // PLACE_ALL and then changes nothing.
        if (type.isShiftClick()) action = cur == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        else if (cursor == null) action = cur == null ? InventoryAction.NOTHING : type == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        else if (cur == null || cur.isSimilar(cursor)) action = type == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        else action = InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent e = new InventoryClickEvent(v, raw, type, action);
        s.getPluginManager().callEvent(e);
        if (e.isCancelled() || p.view != v || raw < 0 || raw >= v.countSlots()) return;
        cur = v.getItem(raw);
        switch (action) {
            case PICKUP_ALL -> { p.cursor = cur; v.setItem(raw, null); }
            case PICKUP_HALF -> { int half = (cur.getAmount() + 1) / 2; ItemStack c = cur.clone(); c.setAmount(half); cur.setAmount(cur.getAmount() - half); if (cur.getAmount() == 0) v.setItem(raw, null); p.cursor = c; }
            case PLACE_ALL, PLACE_ONE -> {
                int want = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                if (cur == null) { ItemStack put = cursor.clone(); put.setAmount(want); v.setItem(raw, put); cursor.setAmount(cursor.getAmount() - want); }
                else { int n = Math.min(want, cur.getMaxStackSize() - cur.getAmount()); cur.setAmount(cur.getAmount() + n); cursor.setAmount(cursor.getAmount() - n); }
                if (cursor.getAmount() <= 0) p.cursor = null;
            }
            case SWAP_WITH_CURSOR -> { v.setItem(raw, cursor); p.cursor = cur; }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = v.getInventory(raw) == v.top ? p.getInventory() : v.top;
                v.setItem(raw, null);
                Map<Integer, ItemStack> left = other == p.getInventory() ? ((PlayerInv) other).addItem(cur) : other.addItem(cur);
                if (!left.isEmpty()) v.setItem(raw, left.get(0));
            }
            default -> { }
        }
    }

    private void drag(StandInPlayer p, String[] slots) {
        View v = p.view;
        if (v == null || p.cursor == null) { s.print("[console] " + p.name + " drags nothing"); return; }
        // Only the even split of a left drag is made; Paper's right drag, one item per slot, has
        // no form here.
        int each = Math.max(1, p.cursor.getAmount() / slots.length);
        Map<Integer, ItemStack> items = new HashMap<>();
        int left = p.cursor.getAmount();
        for (String x : slots) { if (left <= 0) break; int raw = Integer.parseInt(x); ItemStack i = p.cursor.clone(); i.setAmount(Math.min(each, left)); left -= i.getAmount(); items.put(raw, i); }
        InventoryDragEvent e = new InventoryDragEvent(v, items);
        s.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        int used = 0;
        for (Map.Entry<Integer, ItemStack> en : items.entrySet()) {
            ItemStack cur = v.getItem(en.getKey());
            if (cur == null) { v.setItem(en.getKey(), en.getValue()); used += en.getValue().getAmount(); }
            else if (cur.isSimilar(en.getValue())) { cur.setAmount(cur.getAmount() + en.getValue().getAmount()); used += en.getValue().getAmount(); }
        }
        p.cursor.setAmount(p.cursor.getAmount() - used);
        if (p.cursor.getAmount() <= 0) p.cursor = null;
    }

    private void hold(StandInPlayer p, int slot) {
        PlayerItemHeldEvent e = new PlayerItemHeldEvent(p, p.getInventory().getHeldItemSlot(), slot);
        s.getPluginManager().callEvent(e);
        if (!e.isCancelled()) p.getInventory().setHeldItemSlot(slot);
    }

    private void equip(StandInPlayer p) {
        PlayerInventory i = p.getInventory();
        ItemStack held = i.getItem(i.getHeldItemSlot());
        if (held == null) return;
        String n = held.getType().name();
        int slot = n.endsWith("_BOOTS") ? 36 : n.endsWith("_LEGGINGS") ? 37 : n.endsWith("_CHESTPLATE") || n.equals("ELYTRA") ? 38 : n.endsWith("_HELMET") || n.endsWith("_HEAD") || n.equals("CARVED_PUMPKIN") ? 39 : -1;
        if (slot < 0) { s.print("[console] " + n + " is not armour"); return; }
        ItemStack old = i.getItem(slot);
        i.setItem(slot, held);
        i.setItem(i.getHeldItemSlot(), old);
    }

    private void use(StandInPlayer p, Block b) {
        ItemStack held = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
        // One event fires even for an empty hand clicking air, where Paper fires none.
        PlayerInteractEvent e = new PlayerInteractEvent(p, b == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, held, b);
        s.getPluginManager().callEvent(e);
        if (e.isCancelled() || b == null) return;
        if (b.getState() instanceof Barrel barrel) p.openInventory(barrel.getInventory());
        else if (b.getType() == Material.ENDER_CHEST) p.openInventory(p.getEnderChest());
    }

    private void breakBlock(StandInPlayer p, Block b) {
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        s.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        // Drops go straight into the world with no BlockDropItemEvent, which Paper fires after a
        // break so plug-ins can change them.
        List<ItemStack> drops = new ArrayList<>();
        if (b.getState() instanceof Barrel barrel) for (ItemStack i : barrel.getInventory().getContents()) if (i != null) drops.add(i);
        if (e.isDropItems()) drops.addAll(b.getDrops(p.getInventory().getItemInMainHand(), p));
        b.setType(Material.AIR);
        Location at = b.getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack i : drops) s.drop(at, i);
    }

    private void place(StandInPlayer p, Material m, Block b) {
        Material old = b.getType();
        ItemStack held = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
        // Unlike Paper, the block goes down even when the hand holds another material, and one
        // item is taken only when the held type matches, whatever the game mode.
        b.setType(m);
        BlockPlaceEvent e = new BlockPlaceEvent(b, held == null ? new ItemStack(m) : held, p);
        s.getPluginManager().callEvent(e);
        if (e.isCancelled()) { b.setType(old); return; }
        if (held != null && held.getType() == m) { held.setAmount(held.getAmount() - 1); if (held.getAmount() <= 0) p.getInventory().setItem(p.getInventory().getHeldItemSlot(), null); }
    }

    private void move(StandInPlayer p, Location to) {
        to.setYaw(p.location.getYaw()); to.setPitch(p.location.getPitch());
        Location before = p.location;
        // Fired for every move line, even one of zero length, while Paper skips very small moves
        // that leave the view unchanged.
        PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), to);
        s.getPluginManager().callEvent(e);
        if (e.isCancelled() || p.location != before) return; // a teleport during the event wins, as on the host
        if (e.getTo() != to && !e.getTo().equals(to)) p.teleport(e.getTo()); else p.location = e.getTo().clone();
    }

    private void fish(StandInPlayer p) {
        // The catch goes straight into the inventory, overflow dropped at the player, instead of
        // flying to the player as an item entity; no experience is given.
        StandInEntity caught = new StandInEntity(s, EntityType.ITEM, p.getLocation());
        caught.stack = new ItemStack(Material.COD);
        PlayerFishEvent e = new PlayerFishEvent(p, caught.self(), PlayerFishEvent.State.CAUGHT_FISH, 1);
        s.getPluginManager().callEvent(e);
        if (!e.isCancelled()) p.getInventory().addItem(caught.stack).values().forEach(i -> s.drop(p.location, i));
    }

    private void pickup(StandInPlayer p) {
        // Every valid item entity is taken whatever its distance, and no EntityPickupItemEvent
        // fires, unlike Paper, which picks up only nearby items and fires that event first.
        for (BaseEntity e : new ArrayList<>(s.world.entities.values())) {
            if (!(e.self() instanceof Item item) || !e.isValid()) continue;
            Map<Integer, ItemStack> left = p.getInventory().addItem(item.getItemStack());
            if (left.isEmpty()) e.remove(); else item.setItemStack(left.get(0));
        }
    }

    private void explode(Location at, double r) {
        StandInEntity creeper = new StandInEntity(s, EntityType.CREEPER, at);
        List<Block> blocks = new ArrayList<>();
        int n = (int) Math.ceil(r);
        // Blocks inside the radius are only set to air, with no drops and no harm to entities,
        // where Paper's explosion also hurts nearby entities and drops some destroyed blocks.
        for (int x = -n; x <= n; x++) for (int y = -n; y <= n; y++) for (int z = -n; z <= n; z++) {
            if (x * x + y * y + z * z > r * r) continue;
            Block b = s.world.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
            if (!b.getType().isAir()) blocks.add(b);
        }
        EntityExplodeEvent e = new EntityExplodeEvent(creeper.self(), at, blocks, 1f);
        s.getPluginManager().callEvent(e);
        if (!e.isCancelled()) for (Block b : e.blockList()) b.setType(Material.AIR);
    }

    private void inv(StandInPlayer p) {
        s.print("[" + p.name + " inventory] held " + p.getInventory().getHeldItemSlot());
        s.printSlots(p.getInventory());
        s.print("[" + p.name + " enderchest]");
        s.printSlots(p.getEnderChest());
    }

    private void entities() {
        for (BaseEntity e : new ArrayList<>(s.world.entities.values())) {
            if (!(e instanceof Living l) || !(e.self() instanceof LivingEntity) || e instanceof StandInPlayer) continue;
            s.print("#" + e.id + " " + e.type + " \"" + ChatColor.stripColor(e.getName()) + "\" " + e.tags + " " + StandInServer.num(l.getHealth()) + "/" + StandInServer.num(l.max()));
        }
    }
}
