/*
 * The market library's example: builds an auction screen on the Minecraft client stand-in, captures
 * it, and runs the parsed listings through classification, the protocol v1 mapping, statistics and
 * deal scoring, printing each result.
 */
package dev.sydetor.market;

import dev.sydetor.canonical.CanonicalClassifier;
import dev.sydetor.protocol.v1.MarketKeys;
import dev.sydetor.protocol.v1.ProtocolValidator;
import dev.sydetor.protocol.v1.ReportReason;
import dev.sydetor.remote.ProtocolMapper;
import dev.sydetor.remote.ReportDraft;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import dev.sydetor.special.SpecialItemIdentityExtractor;
import dev.sydetor.special.SpecialItemObservation;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class MarketExample {
    private MarketExample() {}

    public static void main(String[] args) {
        // The same registry goes to both the repository and the observer, so copies the observer
        // discovers are seen by the repository.
        DiscoveredSpecialItemRegistry discovered = new DiscoveredSpecialItemRegistry();
        AuctionObserver observer = new AuctionObserver(new CanonicalEventItemRepository(discovered), discovered);
        Minecraft client = auctionClient();

        System.out.println("isAuctionScreen: " + observer.isAuctionScreen(client));
        observer.capture(client); // the first pass fills the discovery registry with the event sword copies
        // This second capture runs against a registry already filled by the first one.
        AuctionObserver.Capture capture = observer.capture(client);
        System.out.println("raw items: " + capture.rawItems().size() + ", listings: " + capture.listings().size());
        capture.listings().forEach(l -> System.out.println("  listing " + l.itemSnapshot().plainName() + " x" + l.quantity()
                + " price " + l.price() + " seller " + l.seller() + " " + l.itemSnapshot().classification()
                + " fingerprint " + l.itemSnapshot().fingerprint()));

        PageCaptureTracker tracker = new PageCaptureTracker();
        long now = System.currentTimeMillis();
        // The first sighting of the page is discarded. The second one, 1300 ms later, must produce
        // a Sighting, or orElseThrow throws.
        tracker.observe(capture.pageInfo(), now);
        PageCaptureTracker.Sighting sighting = tracker.observe(capture.pageInfo(), now + 1_300).orElseThrow();
        System.out.println("page sighting: " + sighting);

        System.out.println("storage crate: " + StorageCrateParser.parse("Lagerkiste [27 Slots]",
                List.of("Inhalt: 1.728 Items", "Eichenholz (1.728 x)")));

        // This copy carries mending beside sharpness 5, while the definition passed to classify
        // lists only sharpness 5. The enchantment diff therefore has something to report in its
        // added set.
        ItemStack sword = eventSword(Map.of("minecraft:sharpness", 5, "minecraft:mending", 1));
        // orElseThrow fails if the extractor finds no special-item identity in the sword's custom
        // data.
        SpecialItemObservation observation = SpecialItemObservation.from(sword, SpecialItemIdentityExtractor.extract(sword).orElseThrow());
        var assessment = CanonicalClassifier.classify("event:dragon_blade", "minecraft:diamond_sword",
                Map.of("minecraft:sharpness", 5), List.of(), observation.identity().specialItemId(),
                observation.baseMinecraftItem(), observation.enchantments());
        System.out.println("classified: " + assessment.condition() + " added " + assessment.enchantmentDiff().added()
                + " modifiers " + CanonicalClassifier.modifiers(assessment.enchantmentDiff()) + "; unknown: " + CanonicalClassifier.unknown().condition());
        System.out.println("variant attributes: " + ItemComponentExtractor.extract(sword));

        // The oak logs are the one normal-item listing. The steps below map it and price it, and
        // orElseThrow fails if the capture did not list it.
        MarketModels.AuctionListing logs = capture.listings().stream()
                .filter(l -> l.itemSnapshot().minecraftItemId().equals("minecraft:oak_log")).findFirst().orElseThrow();
        var item = ProtocolMapper.item(logs.itemSnapshot()).orElseThrow();
        String marketKey = MarketKeys.of(item);
        // The validator's message is printed, or "ok" when it returns none.
        System.out.println("item dto: " + item + " validator: " + ProtocolValidator.item(item).orElse("ok"));
        // The key built by MarketKeys from the item DTO is printed beside the one ProtocolMapper
        // derives from the listing, so the two can be compared.
        System.out.println("market key: " + marketKey + " = " + ProtocolMapper.marketKey(logs).orElseThrow()
                + ", listing key: " + MarketKeys.listingKey(marketKey, logs.seller(), logs.price(), logs.quantity()));
        capture.listings().forEach(l -> System.out.println("observation dto: " + ProtocolMapper.observation(l, now)));
        System.out.println("page capture dto: " + ProtocolMapper.pageCapture(sighting, now + 1_300));
        System.out.println("evidence dto: " + ProtocolMapper.evidence("event:dragon_blade", "minecraft:diamond_sword",
                observation.enchantments(), "CONTAINER", now));
        // The free text is passed with its extra spaces exactly as written, and the reason is
        // parsed from its lower-case name.
        System.out.println("report: " + ProtocolMapper.report(new ReportDraft("event:dragon_blade", "minecraft:diamond_sword",
                observation.enchantments(), ReportReason.parse("wrong_enchantments"), " mending  was added ",
                assessment.condition().name(), "LOCAL_INFERRED", 1L), "example-1.0"));

        String fingerprint = logs.itemSnapshot().fingerprint();
        // Three sales of the log fingerprint, one hour, two hours and one day back, each for 64
        // items. Per item that is 937.5, 1000 and 968.75.
        List<MarketModels.CompletedSale> sales = List.of(
                new MarketModels.CompletedSale("sale-1", fingerprint, now - 3_600_000L, 60_000, 64, "USER_CONFIRMED_PAID_PRICE"),
                new MarketModels.CompletedSale("sale-2", fingerprint, now - 7_200_000L, 64_000, 64, "USER_CONFIRMED_PAID_PRICE"),
                new MarketModels.CompletedSale("sale-3", fingerprint, now - 86_400_000L, 62_000, 64, "USER_CONFIRMED_PAID_PRICE"));
        System.out.println("sale dto: " + ProtocolMapper.sale(sales.get(0), logs, now));
        // Every captured listing's id is in the visible set, so every current listing counts as
        // still on screen.
        Set<String> visible = capture.listings().stream().map(MarketModels.AuctionListing::uniqueObservedId).collect(Collectors.toSet());
        // With a 7-day window, all three sales fall inside it.
        MarketModels.MarketStats stats = MarketStatistics.calculate(fingerprint, capture.listings(), visible, sales, now, 7);
        System.out.println("market statistics: " + stats);
        MarketModels.SaleStats saleStats = CompletedSaleStatistics.calculate(fingerprint, sales, now, 7);
        System.out.println("completed sales: typical " + saleStats.typicalTotal() + " per item " + saleStats.typicalUnit()
                + " count " + saleStats.count() + " " + saleStats.confidence());
        MarketValue.Estimate value = MarketValue.estimate(List.of(
                new MarketValue.Sample(1, 950, "local", now - 3_600_000L, 1.0, true),
                new MarketValue.Sample(2, 1_000, "global", now - 7_200_000L, 0.8, true),
                new MarketValue.Sample(3, 970, "peer", now - 86_400_000L, 0.6, true)), now, 0);
        System.out.println("market value: " + value);

        // Two candidates are offered: one built from the completed-sale statistics (its per-item
        // value, confidence and count) and the market-value estimate's own reference. orElseThrow
        // fails if choose returns none.
        var reference = DealScoring.choose(List.of(
                new DealScoring.Reference(DealScoring.Kind.SALES, DealScoring.Origin.LOCAL, saleStats.typicalUnit(),
                        saleStats.confidence(), saleStats.count()),
                value.reference())).orElseThrow();
        System.out.println("deal reference: " + reference.sourceLabel() + " " + reference.perItem());
        // The log listing's total price and quantity are judged against the chosen reference with
        // visible HIGH liquidity and the default thresholds.
        System.out.println("deal: " + DealScoring.evaluate(logs.price(), logs.quantity(), reference,
                DealScoring.Context.visible(LiquidityModel.Liquidity.HIGH), DealScoring.Thresholds.defaults()));
        System.out.println("recommendation: " + AuctionRecommendation.assess(logs.price(), logs.quantity(), true,
                saleStats.typicalUnit(), saleStats.count()));
    }

    /** A client showing page 1 of 3 of the "Waffen" auction category. */
    static Minecraft auctionClient() {
        // The client gets a player because one slot below comes from the player's own inventory.
        Minecraft client = new Minecraft();
        client.player = new Player();
        Container board = new Container();
        AbstractContainerMenu menu = new AbstractContainerMenu(7, 1);
        // The board holds four dragon blades (three with sharpness only, one adding mending), 64
        // oak logs, a storage crate, and an emerald that has a seller but no price line. It also
        // holds the sort hopper, whose arrow-marked line selects LOWEST_PRICE. Traced prices:
        // "150.000" reads as 150000. Traced times: "1h 20m" is 4800 seconds EXACT and "3d" is
        // 259200 seconds DAY.
        List<ItemStack> stacks = List.of(
                listed(eventSword(Map.of("minecraft:sharpness", 5)), "150.000", "Alex", "1h 20m"),
                listed(eventSword(Map.of("minecraft:sharpness", 5)), "155.000", "Steve", "2h"),
                listed(eventSword(Map.of("minecraft:sharpness", 5)), "149.000", "Mia", "3d"),
                listed(eventSword(Map.of("minecraft:sharpness", 5, "minecraft:mending", 1)), "120.000", "Tom", "45m"),
                listed(new ItemStack(new Item("minecraft:oak_log", 0), 64), "40.000", "Alex", "5h"),
                listed(named(new ItemStack(new Item("minecraft:chest", 0), 1), "Lagerkiste [27 Slots]",
                        "Inhalt: 1.728 Items", "Eichenholz (1.728 x)"), "900.000", "Lena", "1d"),
                named(new ItemStack(new Item("minecraft:emerald", 0), 3), "Smaragd", "Verkäufer: Ben", "Rechtsklick: Vorschau"),
                named(new ItemStack(new Item("minecraft:hopper", 0), 1), "Sortierung", "  Höchster Preis", "» Niedrigster Preis"));
        // Board slots take indices 0 to 7 in the order of the list above.
        for (int i = 0; i < stacks.size(); i++) menu.slots.add(new Slot(board, i, stacks.get(i)));
        // A bread stack at index 54 sits in the player's inventory, not on the board.
        menu.slots.add(new Slot(client.player.getInventory(), 54, new ItemStack(new Item("minecraft:bread", 0), 12)));
        // AuctionMenu.page reads this title as page 1 of 3. It cuts "(1/3)", splits "Auktionshaus
        // » Waffen" at the "»", and takes the lower-cased last part, "waffen", as the category.
        client.gui.setScreen(new AbstractContainerScreen<>(menu, Component.literal("Auktionshaus » Waffen (1/3)")));
        return client;
    }

    /**
     * The special-item id sits under PublicBukkitValues in the custom data, next to the custom
     * name and the given enchantments.
     */
    static ItemStack eventSword(Map<String, Integer> enchantments) {
        CompoundTag values = new CompoundTag();
        values.put("core:special-item", new StringTag("event:dragon_blade"));
        CompoundTag data = new CompoundTag();
        data.put("PublicBukkitValues", values);
        return new ItemStack(new Item("minecraft:diamond_sword", 1561), 1)
                .set(DataComponents.CUSTOM_NAME, Component.literal("Drachenklinge"))
                .set(DataComponents.CUSTOM_DATA, CustomData.of(data))
                .set(DataComponents.ENCHANTMENTS, new ItemEnchantments(enchantments));
    }

    /**
     * The four auction lines are appended after any lore the stack already has, so intrinsic lore
     * stays first.
     */
    static ItemStack listed(ItemStack stack, String price, String seller, String remaining) {
        ItemLore lore = stack.get(DataComponents.LORE);
        List<Component> lines = new java.util.ArrayList<>(lore == null ? List.of() : lore.lines());
        lines.addAll(List.of(Component.literal("Preis: " + price), Component.literal("Verkäufer: " + seller),
                Component.literal("Verbleibend: " + remaining), Component.literal("Rechtsklick: Vorschau")));
        return stack.set(DataComponents.LORE, new ItemLore(lines));
    }

    /**
     * Sets the custom name and replaces any existing lore with the given lines.
     */
    static ItemStack named(ItemStack stack, String name, String... lore) {
        return stack.set(DataComponents.CUSTOM_NAME, Component.literal(name))
                .set(DataComponents.LORE, new ItemLore(java.util.Arrays.stream(lore).map(Component::literal).toList()));
    }
}
