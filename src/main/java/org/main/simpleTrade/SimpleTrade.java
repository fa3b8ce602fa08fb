/*
 * Runs player-to-player item trades as a Bukkit plugin, from chat requests through a shared chest
 * GUI to the final item swap. Commands fill the request map and its 60-second expiry tasks, and an
 * accepted or mutual request opens one session with a separate 54-slot GUI for each player.
 * Inventory click, drag and close events hold each player to the left 3x3 grid of their own GUI,
 * and every edit is copied one tick later into the right grid of the partner's GUI. Two ACCEPT
 * toggles start a five-second repeating countdown that swaps the left-grid items, while
 * cancelling, closing or disabling the plugin refunds them. The `closing` flag and the -1 task id
 * keep close events and scheduler tasks from acting on a session that is already ending.
 */
package org.main.simpleTrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class SimpleTrade extends JavaPlugin implements Listener {

    //Text formatter
    private Component txt(String content, NamedTextColor color) {
        // Sets italic to false explicitly so the text does not render in the client's default
        // italics when used as an item display name; the two-argument form also sets the colour.
        return Component.text(content, color).decoration(TextDecoration.ITALIC, false);
    }

    private Component txt(String content) {
        return Component.text(content).decoration(TextDecoration.ITALIC, false);
    }
    

    //Variables used for requests and sessions triggered by command
    private final Map<Player, Player> tradingRequestMap = new HashMap<>();
    /**
     * Maps each requester to the scheduler id of its expiry task, so `clearRequest` can cancel the
     * task when the request is answered, replaced or withdrawn.
     */
    private final Map<Player, Integer> requestTimeoutTask = new HashMap<>();
    /**
     * Each session is stored twice, once under each player's UUID, so either player can look it
     * up, and `clearSession` must remove both keys.
     */
    private final Map<UUID, TradeSession> sessions = new HashMap<>();

    //Variables responsible for global trade toggle, and per player trading block
    private final Set<UUID> globalTradeDisabled = new HashSet<>();
    /**
     * Keyed by the player doing the blocking; the set holds the UUIDs whose trades that player
     * refuses, and `isBlocked(owner, from)` reads it in that direction.
     */
    private final Map<UUID, Set<UUID>> blockedPlayers = new HashMap<>();

    //GUI imutable values
    private static final int[] SELF_TRADE_SLOTS_LEFT = { 10,11,12, 19,20,21, 28,29,30 };
    /**
     * Paired by index with the left slots: left slot 10 mirrors into right slot 14, 11 into 15,
     * and so on, so both arrays must keep the same length and order.
     */
    private static final int[] OTHER_TRADE_SLOTS_RIGHT = { 14,15,16, 23,24,25, 32,33,34 };
    /**
     * Slot 22 is one of the three purple separator panes and is counted as a button by
     * `isSpecialButton`, so an accepted player's click there is ignored quietly rather than warned
     * about.
     */
    private static final int SLOT_BARRIER = 22;   
    private static final int SLOT_CANCEL = 48;
    private static final int SLOT_CHANGE = 49;
    private static final int SLOT_ACCEPT = 50;


    //Enabling and disabling plugin
    @Override
    public void onEnable() {
        // Registers this class for the click, drag and close handlers; `requireNonNull` fails at
        // startup if any of the six commands is not declared for the plugin.
        getServer().getPluginManager().registerEvents(this, this);
        Objects.requireNonNull(getCommand("trade")).setExecutor(new TradeCommand());
        Objects.requireNonNull(getCommand("tradeaccept")).setExecutor(new TradeAcceptCommand());
        Objects.requireNonNull(getCommand("tradedeny")).setExecutor(new TradeDenyCommand());
        Objects.requireNonNull(getCommand("tradecancel")).setExecutor(new TradeCancelCommand());
        Objects.requireNonNull(getCommand("tradeblock")).setExecutor(new TradeBlockCommand());
        Objects.requireNonNull(getCommand("tradetoggle")).setExecutor(new TradeToggleCommand());
        getLogger().info("SimpleTrade enabled");
    }

    @Override
    public void onDisable() {
        // Pending requests are dropped without messages; only their expiry tasks are cancelled so
        // none runs after the plugin is gone.
        for (int taskId : requestTimeoutTask.values()) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        requestTimeoutTask.clear();
        // Copying into a HashSet leaves each session once, because both UUID keys point to the
        // same object; the copy also keeps `cancelTrade` from changing the map while it is
        // iterated.
        for (TradeSession s : new HashSet<>(sessions.values())) {
            cancelTrade(s, txt("Trade has been cancelled due to plugin disable.", NamedTextColor.RED));
        }
        getLogger().info("SimpleTrade disabled");
    }

    //Command: /trade
    private class TradeCommand implements CommandExecutor {
        /**
         * Runs the checks in order (argument count, target online, not self, no session for either
         * player, neither globally disabled, target not blocking the sender) before it either
         * starts a trade or stores a request.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (sender instanceof Player player) {

                if (args.length != 1) {
                    player.sendMessage(txt("Usage: /trade <player>", NamedTextColor.RED));
                    return true;
                }

                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null || !target.isOnline()) {
                    player.sendMessage(txt("Could not find that player.", NamedTextColor.RED));
                    return true;
                }

                if (target.equals(player)) {
                    player.sendMessage(txt("You cannot trade with yourself.", NamedTextColor.RED));
                    return true;
                }

                if (sessions.containsKey(player.getUniqueId()) || sessions.containsKey(target.getUniqueId())) {
                    player.sendMessage(txt("You already have an active trade.", NamedTextColor.RED));
                    return true;
                }

                if (isTradeGloballyDisabled(player.getUniqueId())) {
                    player.sendMessage(txt("Your trades are globally disabled. Use /tradetoggle to enable.", NamedTextColor.RED));
                    return true;
                }

                if (isTradeGloballyDisabled(target.getUniqueId())) {
                    player.sendMessage(txt("That player disabled all trades.", NamedTextColor.RED));
                    return true;
                }

                if (isBlocked(target.getUniqueId(), player.getUniqueId())) {
                    player.sendMessage(txt("That player blocked trades from you.", NamedTextColor.RED));
                    return true;
                }

                // A mutual request starts the trade right away
                Player prev = tradingRequestMap.get(target);
                // For example, if B already asked A and A now runs /trade B, `prev` is A, so both
                // requests and their timers are cleared and A becomes the first player of the
                // session.
                if (prev != null && prev.equals(player)) {
                    clearRequest(player);
                    clearRequest(target);

                    TradeSession session = startSession(player, target);
                    player.sendMessage(txt("Started a trade with " + target.getName() + ".", NamedTextColor.YELLOW));
                    target.sendMessage(txt("Started a trade with " + player.getName() + ".", NamedTextColor.YELLOW));

                    player.openInventory(session.firstInv);
                    target.openInventory(session.secondInv);
                    return true;
                }

                // Any older request from this player is replaced, and its expiry task is cancelled
                // first, so each player has at most one outgoing request.
                clearRequest(player);
                tradingRequestMap.put(player, target);

                player.sendMessage(txt("Sent a trade request to " + target.getName() + " (expires in 60 seconds).", NamedTextColor.YELLOW));

                // The delay is 1200 ticks, 60 seconds at 20 ticks per second; the task only acts
                // if the stored request still points at this same target.
                int taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(SimpleTrade.this, () -> {
                    Player currentTarget = tradingRequestMap.get(player);
                    if (currentTarget != null && currentTarget.equals(target)) {
                        tradingRequestMap.remove(player);
                        requestTimeoutTask.remove(player);
                        player.sendMessage(txt("Your trade request to " + target.getName() + " has expired.", NamedTextColor.RED));
                        if (target.isOnline()) {
                            target.sendMessage(txt("Trade request from " + player.getName() + " has expired.", NamedTextColor.RED));
                        }
                    }
                }, 1200L);

                // The id is stored only after scheduling returns; the task cannot run before then
                // because it is delayed by a full minute.
                requestTimeoutTask.put(player, taskId);

                Component base = txt(player.getName() + " sent you a trade request. ", NamedTextColor.YELLOW);
                // The clickable parts run /tradeaccept or /tradedeny with the requester's name, so
                // the two commands below can be reached by clicking the chat message.
                Component accept = Component.text("[ACCEPT]", NamedTextColor.GREEN)
                        .decoration(TextDecoration.BOLD, true)
                        .clickEvent(ClickEvent.runCommand("/tradeaccept " + player.getName()));
                Component space = Component.text(" | ", NamedTextColor.WHITE);
                Component deny = Component.text("[DENY]", NamedTextColor.RED)
                        .decoration(TextDecoration.BOLD, true)
                        .clickEvent(ClickEvent.runCommand("/tradedeny " + player.getName()));

                target.sendMessage(base.append(accept).append(space).append(deny));
                return true;
            }

            sender.sendMessage(txt("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }
    }

    //Command: /tradeaccept
    private class TradeAcceptCommand implements CommandExecutor {
        /**
         * The requester becomes the session's first player and gets the first GUI; unlike /trade,
         * both block directions are checked here.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (sender instanceof Player player) {

                if (args.length != 1) {
                    player.sendMessage(txt("Usage: /tradeaccept <player>", NamedTextColor.RED));
                    return true;
                }

                Player requester = Bukkit.getPlayerExact(args[0]);
                if (requester == null || !requester.isOnline()) {
                    player.sendMessage(txt("That player is not online.", NamedTextColor.RED));
                    return true;
                }

                // A request is found only under the requester's key and must point at the
                // accepting player; requests sent to someone else are refused.
                Player pending = tradingRequestMap.get(requester);
                if (pending == null || !pending.equals(player)) {
                    player.sendMessage(txt("You have no trade request from that player.", NamedTextColor.RED));
                    return true;
                }

                // The pending request stays stored when this or a later check fails, so the player
                // can try /tradeaccept again before it expires.
                if (sessions.containsKey(player.getUniqueId()) || sessions.containsKey(requester.getUniqueId())) {
                    player.sendMessage(txt("You already have an active trade.", NamedTextColor.RED));
                    return true;
                }

                if (isTradeGloballyDisabled(player.getUniqueId())) {
                    player.sendMessage(txt("Your trades are globally disabled. Use /tradetoggle to enable.", NamedTextColor.RED));
                    return true;
                }

                if (isTradeGloballyDisabled(requester.getUniqueId())) {
                    player.sendMessage(txt("That player disabled all trades.", NamedTextColor.RED));
                    return true;
                }

                if (isBlocked(player.getUniqueId(), requester.getUniqueId())) {
                    player.sendMessage(txt("You have blocked that player. Use /tradeblock again to unblock.", NamedTextColor.RED));
                    return true;
                }

                if (isBlocked(requester.getUniqueId(), player.getUniqueId())) {
                    player.sendMessage(txt("That player blocked trades from you.", NamedTextColor.RED));
                    return true;
                }

                clearRequest(requester);
                clearRequest(player);

                // Requests are cleared before the session starts so no expiry task can message
                // either player once the trade is running.
                TradeSession session = startSession(requester, player);

                requester.sendMessage(txt("Started a trade with " + player.getName() + ".", NamedTextColor.YELLOW));
                player.sendMessage(txt("Started a trade with " + requester.getName() + ".", NamedTextColor.YELLOW));

                requester.openInventory(session.firstInv);
                player.openInventory(session.secondInv);
                return true;
            }

            sender.sendMessage(txt("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }
    }

    //Command: /tradedeny
    private class TradeDenyCommand implements CommandExecutor {
        /**
         * Only a request that points at the sender can be denied; removing it also cancels its
         * expiry task, and both players are told.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (sender instanceof Player player) {

                if (args.length != 1) {
                    player.sendMessage(txt("Usage: /tradedeny <player>", NamedTextColor.RED));
                    return true;
                }

                Player requester = Bukkit.getPlayerExact(args[0]);
                if (requester == null || !requester.isOnline()) {
                    player.sendMessage(txt("That player is not online.", NamedTextColor.RED));
                    return true;
                }

                Player pending = tradingRequestMap.get(requester);
                if (pending == null || !pending.equals(player)) {
                    player.sendMessage(txt("You have no trade request from that player.", NamedTextColor.RED));
                    return true;
                }

                // The sender's own outgoing request, if any, is left untouched; only the
                // requester's entry is removed.
                clearRequest(requester);

                player.sendMessage(txt("You denied the trade request from " + requester.getName() + ".", NamedTextColor.RED));
                requester.sendMessage(txt(player.getName() + " denied your trade request.", NamedTextColor.RED));
                return true;
            }

            sender.sendMessage(txt("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }
    }

    //Command: /tradecancel
    private class TradeCancelCommand implements CommandExecutor {
        /**
         * Withdraws the sender's own outgoing request; the name must match the current target of
         * that request.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (sender instanceof Player player) {

                if (args.length != 1) {
                    player.sendMessage(txt("Usage: /tradecancel <player>", NamedTextColor.RED));
                    return true;
                }

                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null || !target.isOnline()) {
                    player.sendMessage(txt("That player is not online.", NamedTextColor.RED));
                    return true;
                }

                // The target must still be online to be named, so a request to a player who has
                // gone offline cannot be withdrawn this way and lasts until it expires.
                Player pending = tradingRequestMap.get(player);
                if (pending == null || !pending.equals(target)) {
                    player.sendMessage(txt("You have no pending trade request to that player.", NamedTextColor.RED));
                    return true;
                }

                clearRequest(player);

                player.sendMessage(txt("You cancelled the trade request to " + target.getName() + ".", NamedTextColor.YELLOW));
                target.sendMessage(txt(player.getName() + " cancelled the trade request.", NamedTextColor.YELLOW));
                return true;
            }

            sender.sendMessage(txt("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }
    }

    //Command: /tradeblock
    private class TradeBlockCommand implements CommandExecutor {
        /**
         * Toggles a block on one named online player; a second call with the same name removes it
         * again.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (sender instanceof Player player) {

                if (args.length != 1) {
                    player.sendMessage(txt("Usage: /tradeblock <player>", NamedTextColor.RED));
                    return true;
                }

                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null || !target.isOnline()) {
                    player.sendMessage(txt("That player is not online.", NamedTextColor.RED));
                    return true;
                }

                if (target.equals(player)) {
                    player.sendMessage(txt("You cannot block yourself.", NamedTextColor.RED));
                    return true;
                }

                // Creates the sender's set on first use, so a player who has never blocked anyone
                // has no entry in the map.
                Set<UUID> blocked = blockedPlayers.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>());

                if (blocked.contains(target.getUniqueId())) {
                    blocked.remove(target.getUniqueId());
                    player.sendMessage(txt("You unblocked trades from " + target.getName() + ".", NamedTextColor.YELLOW));
                } else {
                    blocked.add(target.getUniqueId());
                    player.sendMessage(txt("You blocked trades from " + target.getName() + ".", NamedTextColor.RED));
                }
                return true;
            }

            sender.sendMessage(txt("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }
    }

    //Command: /tradetoggle
    private class TradeToggleCommand implements CommandExecutor {
        /**
         * Takes no arguments and flips the sender's entry in the global disable set; it does not
         * touch requests or sessions already in progress.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (sender instanceof Player player) {
                UUID id = player.getUniqueId();
                if (globalTradeDisabled.contains(id)) {
                    globalTradeDisabled.remove(id);
                    player.sendMessage(txt("You now accept trade requests again.", NamedTextColor.YELLOW));
                } else {
                    globalTradeDisabled.add(id);
                    player.sendMessage(txt("You disabled all trade requests. Use /tradetoggle again to enable.", NamedTextColor.RED));
                }
                return true;
            }
            sender.sendMessage(txt("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }
    }

    //Request manager
    private void clearRequest(Player requester) {
        // Safe to call for a player with no request: both removes then return null and no task is
        // cancelled.
        tradingRequestMap.remove(requester);
        Integer taskId = requestTimeoutTask.remove(requester);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    //Private trade manager and GUI creation
    private boolean isTradeGloballyDisabled(UUID uuid) {
        return globalTradeDisabled.contains(uuid);
    }

    /**
     * Returns false when the owner has no set at all, so an absent entry means nothing is blocked.
     */
    private boolean isBlocked(UUID owner, UUID from) {
        Set<UUID> set = blockedPlayers.get(owner);
        return set != null && set.contains(from);
    }

    /**
     * Builds a fresh filler pane with an empty non-italic name on each call, so every slot gets
     * its own stack.
     */
    public ItemStack empty() {
        ItemStack stack = new ItemStack(Material.CYAN_STAINED_GLASS_PANE);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.empty().decoration(TextDecoration.ITALIC, false));
        stack.setItemMeta(meta);
        return stack;
    }

    public ItemStack purple() {
        ItemStack stack = new ItemStack(Material.PURPLE_STAINED_GLASS_PANE);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.empty().decoration(TextDecoration.ITALIC, false));
        stack.setItemMeta(meta);
        return stack;
    }

    public ItemStack cancelButton() {
        ItemStack stack = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(txt("CANCEL", NamedTextColor.RED));
        stack.setItemMeta(meta);
        return stack;
    }

    public ItemStack changeButton() {
        ItemStack stack = new ItemStack(Material.WHITE_STAINED_GLASS_PANE);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(txt("CHANGE", NamedTextColor.WHITE));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * The green pane keeps its material in both states; only the name changes, to ACCEPTED in
     * green or ACCEPT in yellow.
     */
    public ItemStack acceptButton(boolean accepted) {
        ItemStack stack = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
        ItemMeta meta = stack.getItemMeta();
        if (accepted) {
            meta.displayName(txt("ACCEPTED", NamedTextColor.GREEN));
        } else {
            meta.displayName(txt("ACCEPT", NamedTextColor.YELLOW));
        }
        stack.setItemMeta(meta);
        return stack;
    }

    public ItemStack getHead(Player player) {
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta baseMeta = stack.getItemMeta();
        // The skull owner is set only when the meta is a SkullMeta; otherwise the head just gets
        // the player's name.
        if (baseMeta instanceof SkullMeta meta) {
            meta.setOwningPlayer(player);
            meta.displayName(txt(player.getName(), NamedTextColor.YELLOW));
            stack.setItemMeta(meta);
        } else {
            baseMeta.displayName(txt(player.getName(), NamedTextColor.YELLOW));
            stack.setItemMeta(baseMeta);
        }
        return stack;
    }

    /**
     * Builds one player's 6x9 view: `self` is named in the title first and their head goes to slot
     * 2, the partner's head to slot 6.
     */
    public Inventory createTradeInventory(Player self, Player other) {
        Inventory inventory = Bukkit.createInventory(
                null,
                54,
                txt("TRADE: " + self.getName() + " <-> " + other.getName(), NamedTextColor.GOLD)
        );

        // Fills column 0 and column 8 of every row, for example slots 0, 8, 9, 17 up to 45 and 53.
        for (int row = 0; row < 6; row++) {
            inventory.setItem(row * 9, empty());
            inventory.setItem(row * 9 + 8, empty());
        }

        // The rest of the top row around the two heads gets filler panes.
        inventory.setItem(1, empty());
        inventory.setItem(2, getHead(self));
        inventory.setItem(3, empty());
        inventory.setItem(4, empty());
        inventory.setItem(5, empty());
        inventory.setItem(6, getHead(other));
        inventory.setItem(7, empty());

        // Slots 13, 22 and 31 form a purple column that separates the left grid (columns 1 to 3)
        // from the right grid (columns 5 to 7).
        inventory.setItem(SLOT_BARRIER, purple());
        inventory.setItem(31, purple());
        inventory.setItem(13, purple());

        // Covers 37 to 47, the fifth row plus 45 to 47 at the start of the bottom row; slots 36
        // and 44 are already set by the edge loop.
        for (int i = 37; i < 48; i++) {
            inventory.setItem(i, empty());
        }
        // Fills 51 to 53 after the three buttons at 48 to 50; slot 53 is also set by the edge
        // loop.
        for (int i = 51; i < 54; i++) {
            inventory.setItem(i, empty());
        }

        // All other slots are now set, so only the left and right 3x3 grids start empty.
        inventory.setItem(SLOT_CANCEL, cancelButton());
        inventory.setItem(SLOT_CHANGE, changeButton());
        inventory.setItem(SLOT_ACCEPT, acceptButton(false));

        return inventory;
    }

    //Trade session manager and handler
    public TradeSession startSession(Player first, Player second) {
        // Each player gets a separate inventory with themselves on the left, so the second
        // player's GUI shows the mirror of the first.
        TradeSession session = new TradeSession(
                first,
                second,
                createTradeInventory(first, second),
                createTradeInventory(second, first)
        );
        // Both keys are written after the GUIs are built; the callers open the inventories only
        // after this returns.
        sessions.put(first.getUniqueId(), session);
        sessions.put(second.getUniqueId(), session);
        return session;
    }

    /**
     * Cancels every click in the top inventory by default and then reopens only the valid cases,
     * so a new slot is locked unless it is handled explicitly.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Players with no session are ignored, so other plugins' inventories are not affected.
        if (!(e.getWhoClicked() instanceof Player player)) return;

        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null) return;

        // A null clicked inventory means the click landed outside the window, which needs no
        // handling.
        Inventory top = e.getView().getTopInventory();
        Inventory clickedInv = e.getClickedInventory();
        if (clickedInv == null) return;

        // Clicks in the player's own inventory are allowed, except shift-clicks and double-click
        // collecting, which could move items into or out of the trade GUI.
        if (!clickedInv.equals(top)) {
            if (e.isShiftClick() || e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                e.setCancelled(true);
            }
            return;
        }

        int slot = e.getSlot();
        // The slot is read before the cancel; from here on nothing changes unless the cancel is
        // undone for a left-grid slot.
        e.setCancelled(true);

        // Guards against a player with a session who has some other inventory open; the click
        // stays cancelled.
        if (!session.isOurInventory(player, top)) return;

        boolean isFirst = player.equals(session.first);
        // While this player's ACCEPT is on, only the three buttons (and the inert barrier slot)
        // get through; any other slot only sends a warning.
        if (session.isAccepted(isFirst) && !isSpecialButton(slot)) {
            player.sendMessage(txt("You must click CHANGE to un-accept before editing items.", NamedTextColor.RED));
            return;
        }

        if (slot == SLOT_CANCEL) {
            cancelTrade(session, txt("The trade has been cancelled.", NamedTextColor.RED));
            return;
        }

        if (slot == SLOT_CHANGE) {
            handleChange(session, player);
            return;
        }

        if (slot == SLOT_ACCEPT) {
            handleAcceptToggle(session, player);
            return;
        }

        // The right grid is a read-only mirror of the partner's offer, so the cancelled click
        // leaves it unchanged.
        if (contains(OTHER_TRADE_SLOTS_RIGHT, slot)) return;

        if (contains(SELF_TRADE_SLOTS_LEFT, slot)) {
            // A double-click collect could pull matching items from other GUI slots, including the
            // mirror grid, so it stays cancelled.
            if (e.getAction() == InventoryAction.COLLECT_TO_CURSOR) return;
            // Only here is the click let through, so the item moves between the cursor and one of
            // the player's own trade slots.
            e.setCancelled(false);
            resetOtherAcceptance(session, player);
            // The click is applied only after the handlers return, so copying the grid one tick
            // later sees the new contents.
            Bukkit.getScheduler().runTask(this, () -> syncTradeItems(session));
        }
    }

    /**
     * Drags are all-or-nothing: any dragged slot in the top inventory outside the left grid
     * cancels the whole drag.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null) return;

        Inventory top = e.getView().getTopInventory();
        int topSize = top.getSize();
        boolean touchesTop = false;
        // Raw slots below the top size belong to the trade GUI and match its slot numbers, so they
        // can be checked against the left-grid array directly.
        for (int raw : e.getRawSlots()) {
            if (raw < topSize) {
                touchesTop = true;
                if (!contains(SELF_TRADE_SLOTS_LEFT, raw)) {
                    e.setCancelled(true);
                    return;
                }
            }
        }
        // A drag that stays in the player's own inventory is allowed without any session checks.
        if (!touchesTop) return;

        if (!session.isOurInventory(player, top)) {
            e.setCancelled(true);
            return;
        }

        boolean isFirst = player.equals(session.first);
        // An accepted player must use CHANGE first, the same rule as for clicks.
        if (session.isAccepted(isFirst)) {
            e.setCancelled(true);
            player.sendMessage(txt("You must click CHANGE to un-accept before editing items.", NamedTextColor.RED));
            return;
        }

        // The drag lands after the event, so the mirror is updated on the next tick just as for
        // clicks.
        resetOtherAcceptance(session, player);
        Bukkit.getScheduler().runTask(this, () -> syncTradeItems(session));
    }

    /**
     * When a player edits their offer, any ACCEPT the partner has given is withdrawn, so no one
     * can accept one offer and receive another.
     */
    private void resetOtherAcceptance(TradeSession session, Player editor) {
        boolean isFirst = editor.equals(session.first);
        // Nothing happens if the partner has not accepted, so this player's own ACCEPT is left
        // alone.
        if (!session.isAccepted(!isFirst)) return;
        handleChange(session, editor);
        Player other = session.getOther(editor);
        if (other != null && other.isOnline()) {
            other.sendMessage(txt("The other player changed the trade, your ACCEPT has been reset.", NamedTextColor.YELLOW));
        }
    }

    /**
     * Closing one's own trade GUI cancels the whole trade for both players and refunds both.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player)) return;
        TradeSession session = sessions.get(player.getUniqueId());
        if (session == null) return;
        // Closing any other inventory while in a session does not cancel the trade.
        if (!session.isOurInventory(player, e.getInventory())) return;
        // Set by `cancelTrade` and `completeTrade` before they close the GUIs, so the close events
        // they trigger do not start a second cancel and a second refund.
        if (session.closing) return;

        cancelTrade(session, txt("The trade has been cancelled because someone closed the inventory.", NamedTextColor.RED));
    }

    /**
     * Linear search, which is enough for the nine-slot arrays used here.
     */
    private boolean contains(int[] arr, int v) {
        for (int i : arr) if (i == v) return true;
        return false;
    }

    private boolean isSpecialButton(int slot) {
        return slot == SLOT_CANCEL ||
               slot == SLOT_CHANGE ||
               slot == SLOT_ACCEPT ||
               slot == SLOT_BARRIER;
    }

    /**
     * Clears both players' ACCEPT, not just the clicker's, and stops any running countdown, so
     * CHANGE always returns the session to the unaccepted state.
     */
    private void handleChange(TradeSession session, Player clicker) {
        // Read before the flags are reset, because afterwards the earlier state is lost.
        boolean wasBothAccepted = session.firstAccepted && session.secondAccepted;

        session.firstAccepted = false;
        session.secondAccepted = false;

        // -1 marks no countdown running; it is reset here so a later double accept can schedule a
        // new one.
        if (session.countdownTaskId != -1) {
            Bukkit.getScheduler().cancelTask(session.countdownTaskId);
            session.countdownTaskId = -1;
        }

        session.firstInv.setItem(SLOT_ACCEPT, acceptButton(false));
        session.secondInv.setItem(SLOT_ACCEPT, acceptButton(false));

        // The partner is only told when a countdown could have been running, that is when both had
        // accepted.
        if (wasBothAccepted) {
            Player other = session.getOther(clicker);
            if (other != null && other.isOnline()) {
                other.sendMessage(txt("The other player changed the trade, your ACCEPT has been reset.", NamedTextColor.YELLOW));
            }
        }
    }

    /**
     * Flips only the clicker's flag and refreshes only the clicker's button; the partner's GUI
     * keeps its own button state.
     */
    private void handleAcceptToggle(TradeSession session, Player clicker) {
        boolean isFirst = clicker.equals(session.first);

        if (isFirst) {
            session.firstAccepted = !session.firstAccepted;
            session.firstInv.setItem(SLOT_ACCEPT, acceptButton(session.firstAccepted));
        } else {
            session.secondAccepted = !session.secondAccepted;
            session.secondInv.setItem(SLOT_ACCEPT, acceptButton(session.secondAccepted));
        }

        // Both flags true starts the countdown; any other result stops a running countdown in the
        // else branch.
        if (session.firstAccepted && session.secondAccepted) {
            // The id check keeps a second countdown from being scheduled while one is already
            // running.
            if (session.countdownTaskId == -1) {
                session.countdownSeconds = 5;

                session.first.sendMessage(txt("Both players accepted. Trade completes in 5 seconds.", NamedTextColor.YELLOW));
                session.second.sendMessage(txt("Both players accepted. Trade completes in 5 seconds.", NamedTextColor.YELLOW));

                // First run after 20 ticks, then every 20 ticks: with 5 seconds the runs leave 4,
                // 3, 2, 1 and then 0, so the swap happens about five seconds after the second
                // accept.
                session.countdownTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
                    // The task stops itself if the session has been removed or is closing, so a
                    // cancelled trade is never completed later.
                    if (!sessions.containsKey(session.first.getUniqueId()) ||
                        !sessions.containsKey(session.second.getUniqueId()) ||
                        session.closing) {
                        if (session.countdownTaskId != -1) {
                            Bukkit.getScheduler().cancelTask(session.countdownTaskId);
                            session.countdownTaskId = -1;
                        }
                        return;
                    }

                    // Also stops if either ACCEPT was withdrawn between ticks, even when the
                    // cancel elsewhere has not reached this task.
                    if (!(session.firstAccepted && session.secondAccepted)) {
                        if (session.countdownTaskId != -1) {
                            Bukkit.getScheduler().cancelTask(session.countdownTaskId);
                            session.countdownTaskId = -1;
                        }
                        return;
                    }

                    // The count is lowered before the check, so the message shows the seconds left
                    // after this tick.
                    session.countdownSeconds--;
                    // The task is cancelled before `completeTrade` runs, so it cannot fire a
                    // second time during the swap.
                    if (session.countdownSeconds <= 0) {
                        if (session.countdownTaskId != -1) {
                            Bukkit.getScheduler().cancelTask(session.countdownTaskId);
                            session.countdownTaskId = -1;
                        }
                        completeTrade(session);
                    } else {
                        session.first.sendMessage(txt("Trade completes in " + session.countdownSeconds + " seconds.", NamedTextColor.YELLOW));
                        session.second.sendMessage(txt("Trade completes in " + session.countdownSeconds + " seconds.", NamedTextColor.YELLOW));
                    }
                }, 20L, 20L);
            }
        } else {
            // Un-accepting stops the countdown right away, so the swap needs both flags to stay
            // true for every tick.
            if (session.countdownTaskId != -1) {
                Bukkit.getScheduler().cancelTask(session.countdownTaskId);
                session.countdownTaskId = -1;
            }
        }
    }

    /**
     * Copies each player's left grid into the partner's right grid by index, one direction per
     * loop, using clones so the mirror stacks are separate objects.
     */
    private void syncTradeItems(TradeSession session) {
        for (int i = 0; i < SELF_TRADE_SLOTS_LEFT.length; i++) {
            int left = SELF_TRADE_SLOTS_LEFT[i];
            int right = OTHER_TRADE_SLOTS_RIGHT[i];

            ItemStack itemFirst = session.firstInv.getItem(left);
            // A null left slot clears the matching mirror slot, so removed items also disappear on
            // the partner's side.
            session.secondInv.setItem(right, itemFirst == null ? null : itemFirst.clone());
        }

        // Runs for the second player even when only the first one edited, so the whole GUI pair is
        // rewritten on each sync.
        for (int i = 0; i < SELF_TRADE_SLOTS_LEFT.length; i++) {
            int left = SELF_TRADE_SLOTS_LEFT[i];
            int right = OTHER_TRADE_SLOTS_RIGHT[i];

            ItemStack itemSecond = session.secondInv.getItem(left);
            session.firstInv.setItem(right, itemSecond == null ? null : itemSecond.clone());
        }
    }

    /**
     * Takes the items only from the left grids, the slots each player placed themselves; the right
     * grids are copies and are never handed out.
     */
    private void completeTrade(TradeSession session) {
        // Set first so the `closeInventory` calls below do not trigger the cancel-and-refund path
        // in the close handler.
        session.closing = true;

        List<ItemStack> firstItems = new ArrayList<>();
        List<ItemStack> secondItems = new ArrayList<>();

        // Air and empty slots are skipped; for example, two stacks in slots 10 and 30 give a list
        // of two clones.
        for (int slot : SELF_TRADE_SLOTS_LEFT) {
            ItemStack firstItem = session.firstInv.getItem(slot);
            if (firstItem != null && firstItem.getType() != Material.AIR) {
                firstItems.add(firstItem.clone());
            }

            ItemStack secondItem = session.secondInv.getItem(slot);
            if (secondItem != null && secondItem.getType() != Material.AIR) {
                secondItems.add(secondItem.clone());
            }
        }

        // The lists are crossed: the first player gets what the second offered and the other way
        // round.
        giveItems(session.first, secondItems);
        giveItems(session.second, firstItems);

        session.first.sendMessage(txt("Trade completed successfully.", NamedTextColor.YELLOW));
        session.second.sendMessage(txt("Trade completed successfully.", NamedTextColor.YELLOW));

        // Closing happens before the session is cleared, while `closing` is still true, so the
        // close handler returns early.
        session.first.closeInventory();
        session.second.closeInventory();

        clearSession(session);
    }

    /**
     * Adds each stack in turn and drops whatever does not fit at the player's feet, so no item is
     * lost when the inventory is full.
     */
    private void giveItems(Player player, List<ItemStack> items) {
        PlayerInventory inv = player.getInventory();
        for (ItemStack item : items) {
            // `addItem` returns a map of the parts that could not be stored; it is empty when
            // everything fit.
            HashMap<Integer, ItemStack> left = inv.addItem(item);
            left.values().forEach(remain -> player.getWorld().dropItemNaturally(player.getLocation(), remain));
        }
    }

    /**
     * Gives each player back their own left-grid items, then messages and closes the GUI only for
     * players still online, and finally removes the session.
     */
    private void cancelTrade(TradeSession session, Component reason) {
        // Must be set before any `closeInventory` call, otherwise the close handler would call
        // this method again and refund twice.
        session.closing = true;    

        // Each player is refunded from their own GUI, never from the partner's.
        refundPlayer(session.first, session.firstInv);
        refundPlayer(session.second, session.secondInv);

        if (session.first.isOnline()) {
            session.first.sendMessage(reason);
            session.first.closeInventory();
        }

        if (session.second.isOnline()) {
            session.second.sendMessage(reason);
            session.second.closeInventory();
        }

        clearSession(session);
    }

    /**
     * Collects clones of the non-empty left-grid stacks of one GUI and hands them to `giveItems`,
     * so overflow is dropped just as in a completed trade.
     */
    private void refundPlayer(Player player, Inventory gui) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot : SELF_TRADE_SLOTS_LEFT) {
            ItemStack item = gui.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                items.add(item.clone());
            }
        }
        giveItems(player, items);
    }

    /**
     * Cancels any countdown and removes both UUID keys; after this both players can request new
     * trades.
     */
    private void clearSession(TradeSession session) {
        if (session.countdownTaskId != -1) {
            Bukkit.getScheduler().cancelTask(session.countdownTaskId);
        }
        sessions.remove(session.first.getUniqueId());
        sessions.remove(session.second.getUniqueId());
    }

    /**
     * Shared mutable state of one trade, reached from both players' map entries and from the
     * scheduled tasks.
     */
    private static class TradeSession {
        final Player first;
        final Player second;
        final Inventory firstInv;
        final Inventory secondInv;

        /**
         * Each flag only changes through `handleAcceptToggle`, `handleChange` and
         * `resetOtherAcceptance`, and the countdown requires both to be true.
         */
        boolean firstAccepted = false;
        boolean secondAccepted = false;

        /**
         * -1 means no countdown task; any other value is a live scheduler id that must be
         * cancelled before it is replaced.
         */
        int countdownTaskId = -1;
        int countdownSeconds = 0;

        /**
         * Once true it is never reset, since the session is then being ended.
         */
        boolean closing = false;

        TradeSession(Player first, Player second, Inventory firstInv, Inventory secondInv) {
            this.first = first;
            this.second = second;
            this.firstInv = firstInv;
            this.secondInv = secondInv;
        }

        /**
         * Checks that the inventory is the GUI built for this player, not just some GUI of the
         * session; anyone outside the session gets false.
         */
        boolean isOurInventory(Player player, Inventory inv) {
            if (player.equals(first)) {
                return inv.equals(firstInv);
            }
            if (player.equals(second)) {
                return inv.equals(secondInv);
            }
            return false;
        }

        /**
         * Any player who is not `first` gets the second GUI.
         */
        Inventory getInventory(Player player) {
            return player.equals(first) ? firstInv : secondInv;
        }

        /**
         * Takes a side flag rather than a player, so callers first work out whether the player is
         * the first one.
         */
        boolean isAccepted(boolean isFirst) {
            return isFirst ? firstAccepted : secondAccepted;
        }

        /**
         * Returns null for a player outside the session, which the callers check before sending
         * messages.
         */
        Player getOther(Player player) {
            if (player.equals(first)) return second;
            if (player.equals(second)) return first;
            return null;
        }
    }
}
