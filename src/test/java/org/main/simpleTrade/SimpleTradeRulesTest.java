/*
 * Pins down the rules behind the trade jobs: argument and sender checks, the checks repeated at
 * accept time, which clicks and drags the view lets through, when an accept is reset, and what
 * happens to items that do not fit. Like the job tests, each starts from a fresh server with alice
 * and bob and advances time only through server.tick.
 */
package org.main.simpleTrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInWorld;

/**
 * The rules that the jobs rest on.
 */
class SimpleTradeRulesTest extends PluginHarness {

    @Test
    void mutualRequestsStartTheTradeAtOnce() {
        run(alice, "trade bob");
        // bob answering with a request of his own to alice, who already asked him, starts the
        // trade at once instead of sending a second request.
        run(bob, "trade alice");
        assertEquals("Started a trade with alice.", last(bob));
        assertNotNull(alice.getOpenInventory());
        assertNotNull(bob.getOpenInventory());
    }

    @Test
    void commandsRefuseBadTargetsAndTheConsole() {
        // An unknown name gets a different refusal from trade than from the other four commands
        // that take a player.
        run(alice, "trade nobody");
        assertEquals("Could not find that player.", last(alice));
        for (String label : List.of("tradeaccept", "tradedeny", "tradecancel", "tradeblock")) {
            run(alice, label + " nobody");
            assertEquals("That player is not online.", last(alice));
        }
        run(alice, "trade alice");
        assertEquals("You cannot trade with yourself.", last(alice));
        run(alice, "tradeblock alice");
        assertEquals("You cannot block yourself.", last(alice));
        // Each of the six commands refuses the console, so its texts are six identical lines.
        for (String label : List.of("trade", "tradeaccept", "tradedeny", "tradecancel", "tradeblock", "tradetoggle")) {
            run(server.getConsoleSender(), label + " bob");
        }
        assertEquals(Collections.nCopies(6, "This command can only be used by players."), server.getConsoleSender().texts());
        StandInPlayer carol = server.join("carol");
        trade();
        run(carol, "trade alice");
        assertEquals("You already have an active trade.", last(carol));
    }

    @Test
    void acceptChecksTogglesAndBlocksAgain() {
        // Each refusal below is set up by undoing the previous one first, so exactly one of bob's
        // toggle, alice's toggle, bob's block or alice's block is in force when bob accepts, and
        // the pending request survives every refusal.
        run(alice, "trade bob");
        run(bob, "tradetoggle");
        run(bob, "tradeaccept alice");
        assertEquals("Your trades are globally disabled. Use /tradetoggle to enable.", last(bob));
        run(bob, "tradetoggle");
        run(alice, "tradetoggle");
        run(bob, "tradeaccept alice");
        assertEquals("That player disabled all trades.", last(bob));
        run(alice, "tradetoggle");
        run(bob, "tradeblock alice");
        run(bob, "tradeaccept alice");
        assertEquals("You have blocked that player. Use /tradeblock again to unblock.", last(bob));
        run(bob, "tradeblock alice");
        run(alice, "tradeblock bob");
        run(bob, "tradeaccept alice");
        assertEquals("That player blocked trades from you.", last(bob));
        assertNull(bob.getOpenInventory());
    }

    @Test
    void anAcceptedPlayerCannotEditUntilChange() {
        trade();
        // After accepting, alice can still pick up from her own inventory, but placing on slot 10
        // is refused with a message and the diamonds stay on her cursor.
        alice.click(50);
        offer(alice, Material.DIAMOND, 5, 10);
        assertEquals("You must click CHANGE to un-accept before editing items.", last(alice));
        assertNull(top(alice, 10));
        // A drag onto the grid is refused the same way.
        alice.drag(10);
        assertNull(top(alice, 10));
        // CHANGE un-accepts, after which the same click on 10 places the 5 diamonds still held on
        // the cursor.
        alice.click(49);
        alice.click(10);
        assertEquals(5, top(alice, 10).getAmount());
    }

    @Test
    void anEditResetsThePartnersAccept() {
        trade();
        // bob accepts first; alice's edit clears bob's accept, so her own accept afterwards does
        // not start the countdown.
        bob.click(50);
        offer(alice, Material.DIAMOND, 5, 10);
        assertEquals("ACCEPT", name(top(bob, 50)));
        assertEquals("The other player changed the trade, your ACCEPT has been reset.", last(bob));
        alice.click(50);
        assertTrue(alice.texts().stream().noneMatch(text -> text.startsWith("Both players accepted")));
    }

    @Test
    void changeDuringTheCountdownStopsIt() {
        trade();
        alice.click(50);
        bob.click(50);
        // 40 ticks in, the last notice reads 3 seconds, one second less each 20 ticks from 5;
        // CHANGE then stops the countdown, so 100 more ticks bring neither completion nor a newer
        // notice.
        server.tick(40);
        alice.click(49);
        assertEquals("The other player changed the trade, your ACCEPT has been reset.", last(bob));
        assertEquals("ACCEPT", name(top(bob, 50)));
        server.tick(100);
        assertNotNull(alice.getOpenInventory());
        assertEquals("Trade completes in 3 seconds.", last(alice));
    }

    @Test
    void clicksOutsideTheOwnGridAreCancelled() {
        trade();
        offer(bob, Material.EMERALD, 3, 10);
        server.tick(1);
        // Slots outside alice's own grid: bob's mirrored emeralds, a border pane, her head, the
        // divider and the ACCEPT button; none lets an item onto the cursor or changes the slot's
        // material.
        for (int slot : new int[] { 14, 0, 2, 13, 50 }) {
            Material before = top(alice, slot).getType();
            alice.click(slot);
            assertNull(alice.getCursor());
            assertEquals(before, top(alice, slot).getType());
        }
    }

    @Test
    void shiftClickAndCollectToCursorAreCancelled() {
        trade();
        alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
        alice.getInventory().setItem(1, new ItemStack(Material.DIAMOND, 3));
        // Raw slot 55 is inventory slot 1 in this view, so the shift-click would move its 3
        // diamonds into the grid; it is cancelled.
        alice.shiftClick(55);
        assertNull(top(alice, 10));
        assertEquals(3, alice.getInventory().getItem(1).getAmount());
        alice.click(54);
        // Holding 5, a double-click would collect the 3 from slot 1 onto the cursor; it is
        // cancelled, as is the same double-click over the grid further down.
        alice.doubleClick(54);
        assertEquals(5, alice.getCursor().getAmount());
        assertEquals(3, alice.getInventory().getItem(1).getAmount());
        alice.click(10);
        alice.click(55);
        alice.doubleClick(10);
        assertEquals(3, alice.getCursor().getAmount());
        assertEquals(5, top(alice, 10).getAmount());
    }

    @Test
    void aDragTouchingATopSlotOutsideTheOwnGridIsCancelled() {
        trade();
        alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 4));
        alice.click(54);
        // One slot outside the grid, 14, cancels the whole drag, so slot 10 stays empty too.
        alice.drag(10, 14);
        assertNull(top(alice, 10));
        // Spread evenly, the 4 diamonds put 2 in each of 10 and 11, and a tick later bob sees slot
        // 11's 2 mirrored in his 15.
        alice.drag(10, 11);
        server.tick(1);
        assertEquals(2, top(bob, 15).getAmount());
    }

    @Test
    void aFullInventoryGetsTheOverflowDropped() {
        trade();
        // Fills bob's inventory slots 0 to 35 with full iron stacks so none of alice's diamonds
        // fit when the trade completes.
        for (int slot = 0; slot < 36; slot++) {
            bob.getInventory().setItem(slot, new ItemStack(Material.IRON_INGOT, 64));
        }
        offer(alice, Material.DIAMOND, 5, 10);
        alice.click(50);
        bob.click(50);
        server.tick(100);
        // Completion 100 ticks after both accepts drops the 5 diamonds that did not fit at bob's
        // location, as one stack.
        List<ItemStack> dropped = ((StandInWorld) bob.getWorld()).droppedAt(bob.getLocation());
        assertEquals(List.of(Material.DIAMOND, 5), List.of(dropped.get(0).getType(), dropped.get(0).getAmount()));
    }
}
