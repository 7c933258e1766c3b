/*
 * Exercises the market code against the auction screen built by MarketExample. capture() runs one
 * AuctionObserver twice over that screen, with a single discovery registry shared by the observer
 * and its canonical repository, and listing() picks a captured listing by seller and quantity.
 * Tests built on capture() read the second pass, so canonical evidence already includes the copies
 * registered by the first. The other tests feed literal inputs and the fixed clock NOW to the
 * parsers, classifiers, protocol mapper and validator, statistics and deal scoring, and check
 * exact results on both sides of each boundary.
 */
package dev.sydetor.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sydetor.canonical.CanonicalClassifier;
import dev.sydetor.protocol.v1.MarketKeys;
import dev.sydetor.protocol.v1.ProtocolV1;
import dev.sydetor.protocol.v1.ProtocolValidator;
import dev.sydetor.remote.ProtocolMapper;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.ConditionEligibleItems;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import dev.sydetor.special.EventItemCondition;
import dev.sydetor.special.SpecialItemIdentityExtractor;
import dev.sydetor.special.SpecialItemObservation;
import dev.sydetor.special.ValueModifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The market library's jobs on the Minecraft stand-in's auction screen of MarketExample. */
class MarketLibraryTest {
    /**
     * A fixed clock, so every time window below is asserted with exact millisecond offsets from
     * one base value.
     */
    static final long NOW = 1_800_000_000_000L;
    static final Map<String, Integer> SHARP = Map.of("minecraft:sharpness", 5);
    /**
     * Differs from SHARP only by mending, so a comparison between the two yields a single added
     * enchantment.
     */
    static final Map<String, Integer> SHARP_MENDING = Map.of("minecraft:sharpness", 5, "minecraft:mending", 1);

    /**
     * Returns the second of two captures, which is made after the first pass has already filled
     * the registry with the screen's special item copies.
     */
    static AuctionObserver.Capture capture() {
        DiscoveredSpecialItemRegistry discovered = new DiscoveredSpecialItemRegistry();
        // The same registry instance goes to the repository and the observer, so the copies the
        // observer records become the evidence the repository resolves against.
        AuctionObserver observer = new AuctionObserver(new CanonicalEventItemRepository(discovered), discovered);
        var client = MarketExample.auctionClient();
        // A precondition: if the example client were not recognised as an auction screen, the
        // captures below would test nothing.
        assertTrue(observer.isAuctionScreen(client));
        observer.capture(client);
        return observer.capture(client);
    }

    /**
     * Takes the first listing matching both seller and quantity; orElseThrow fails the calling
     * test when none matches.
     */
    static MarketModels.AuctionListing listing(AuctionObserver.Capture capture, String seller, int quantity) {
        return capture.listings().stream().filter(l -> l.seller().equals(seller) && l.quantity() == quantity).findFirst().orElseThrow();
    }

    @Test
    void captureReadsListingsSkipsTheMalformedOneAndTracksStablePages() {
        AuctionObserver.Capture capture = capture();
        // Of nine raw slots only six become listings, and the emerald item must be among the
        // dropped ones.
        assertEquals(9, capture.rawItems().size());
        assertEquals(6, capture.listings().size());
        assertTrue(capture.listings().stream().noneMatch(l -> l.itemSnapshot().minecraftItemId().equals("minecraft:emerald")));
        MarketModels.AuctionListing logs = listing(capture, "Alex", 64);
        // Price and classification sit in one list so that a single assertion reports both values
        // on failure.
        assertEquals(List.of(40_000L, MarketModels.Classification.NORMAL_ITEM), List.of(logs.price(), logs.itemSnapshot().classification()));
        assertEquals(MarketModels.Classification.STORAGE_CRATE, listing(capture, "Lena", 1).itemSnapshot().classification());
        // The event item's snapshot fingerprint ends in a condition segment, so unclean and clean
        // copies of the same sword get different market keys.
        assertTrue(listing(capture, "Tom", 1).itemSnapshot().fingerprint().endsWith("CONDITION=UNCLEAN"));
        assertTrue(listing(capture, "Mia", 1).itemSnapshot().fingerprint().endsWith("CONDITION=CLEAN"));
        Map<String, String> evidence = listing(capture, "Mia", 1).itemSnapshot().customMetadata();
        // Worked example: three agreeing copies reach CanonicalEventItemRepository.MIN_COPIES of 3
        // but stay below 2 × 3 = 6, which gives MEDIUM. Because the registry stores copies by
        // source key, the second capture replaces entries instead of adding to the count.
        assertEquals(List.of("3", "MEDIUM"), List.of(evidence.get("canonicalEvidenceCopies"), evidence.get("canonicalConfidence")),
                "a re-capture does not count a slot again");
        // A tooltip line of this form must produce no price.
        assertNull(AuctionTooltipParser.parse("Holz", List.of("Price: 1,500")).price());

        PageCaptureTracker tracker = new PageCaptureTracker();
        // Seeing a page for the first time never yields a sighting; the page must stay unchanged
        // for a while first.
        assertTrue(tracker.observe(capture.pageInfo(), NOW).isEmpty());
        // Still within the stability wait: the threshold lies above 1,000 ms and at or below 1,300
        // ms.
        assertTrue(tracker.observe(capture.pageInfo(), NOW + 1_000).isEmpty());
        PageCaptureTracker.Sighting sighting = tracker.observe(capture.pageInfo(), NOW + 1_300).orElseThrow();
        // The page is category "waffen", page 1 of 3, and it carries one reference for each of the
        // six listings.
        assertEquals(List.of("waffen", 1, 3, 6), List.of(sighting.category(), sighting.page(), sighting.totalPages(), sighting.refs().size()));
        // This is 119,000 ms after the sighting, so the same page is not reported again yet.
        assertTrue(tracker.observe(capture.pageInfo(), NOW + 1_300 + 119_000).isEmpty());
        // This is 120,000 ms after the sighting at NOW + 1,300, so the same page produces a
        // sighting again.
        assertTrue(tracker.observe(capture.pageInfo(), NOW + 121_300).isPresent());
        // A null page info yields no sighting instead of throwing.
        assertTrue(tracker.observe(null, NOW + 121_400).isEmpty());
    }

    @Test
    void openContextMatchesAFreshIdenticalStackWithinTheWindow() {
        AuctionObserver.OpenContext context = capture().rawItems().stream().filter(r -> r.slot() == 3).findFirst().orElseThrow().openContext();
        // The same sword is rebuilt as a fresh stack, so the match below depends on the normalized
        // fingerprint rather than object identity.
        String fresh = AuctionObserver.normalizedFingerprint(MarketExample.listed(MarketExample.eventSword(SHARP_MENDING), "120.000", "Tom", "44m"));
        // Every argument except the elapsed time is either copied from the stored context or equal
        // to what slot 3 showed, so the elapsed time decides the result alone.
        java.util.function.LongPredicate matchesAfter = elapsed -> context.matches(context.containerId(), context.stateId(), 3, 1,
                "minecraft:diamond_sword", "event:dragon_blade", fresh, 120_000L, context.listingId(), context.observedAt() + elapsed);
        assertTrue(matchesAfter.test(60_000));
        // The match window ends somewhere after 60,000 ms and before 120,001 ms.
        assertFalse(matchesAfter.test(120_001));
        // The two stacks differ only in the remaining-time line, and that difference must not
        // change the normalized fingerprint.
        assertEquals(AuctionObserver.normalizedFingerprint(MarketExample.named(MarketExample.eventSword(SHARP), "Drachenklinge", "Restzeit: 1h 20m")),
                AuctionObserver.normalizedFingerprint(MarketExample.named(MarketExample.eventSword(SHARP), "Drachenklinge", "Restzeit: 1h 19m")));
    }

    @Test
    void storageCratesReadCapacityTotalsAndPercentages() {
        // The test input uses a dot as the thousands separator in "1.024" and a comma as the
        // decimal mark in "12,5".
        var crate = StorageCrateParser.parse("Lagerkiste [1.024 Slots]", List.of("Gesamt: 400 Items", "Stein (25 %)", "Erde (12,5 %)"));
        assertEquals(1_024L, crate.capacity());
        assertEquals(400L, crate.storedTotal());
        // Worked numbers: 25 % of the 400-item total gives 100, and 12.5 % of it gives 50.
        assertEquals(List.of(100L, 50L), crate.contents().stream().map(MarketModels.StorageContentEntry::estimatedAmount).toList());
        assertEquals(MarketModels.Confidence.HIGH, crate.parsingConfidence());
        // The crate type appears in lower case and the capacity without a separator.
        assertEquals("STORAGE|capacity=1024|crateType=lagerkiste", crate.crateFingerprint());
        // The contents fingerprint must ignore line order and whether the total line ends in
        // "Items".
        assertEquals(crate.contentsFingerprint(), StorageCrateParser.parse("Lagerkiste [1.024 Slots]",
                List.of("Erde (12,5 %)", "Stein (25 %)", "Gesamt: 400")).contentsFingerprint());

        // The two lines must collapse into one content entry. Without a total, no fill percentage
        // is computed and confidence drops to MEDIUM.
        var untotalled = StorageCrateParser.parse("Kiste [27 Slots]", List.of("Eichenholz (64 x)", "Eichenholz (64 x) mehr"));
        assertEquals(1, untotalled.contents().size());
        assertNull(untotalled.fillPercent());
        assertEquals(MarketModels.Confidence.MEDIUM, untotalled.parsingConfidence());
        // 600 items in 5 slots must still report exactly 100.
        assertEquals(100D, StorageCrateParser.parse("Kiste [5 Slots]", List.of("Inhalt: 600")).fillPercent());
        // A name without a slot count must yield no parse result at all.
        assertNull(StorageCrateParser.parse("Kiste", List.of("Inhalt: 600")));
    }

    @Test
    void specialItemsCarryTheirIdentityEnchantmentsAndVariantMetadata() {
        // Stored enchantments (sharpness 3, mending 1) are added to a sword that already has
        // sharpness 5. The merged map must keep sharpness 5 and add mending 1, which gives
        // SHARP_MENDING.
        var sword = MarketExample.eventSword(SHARP).set(net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS,
                new net.minecraft.world.item.enchantment.ItemEnchantments(Map.of("minecraft:sharpness", 3, "minecraft:mending", 1)));
        SpecialItemObservation observation = SpecialItemObservation.from(sword, SpecialItemIdentityExtractor.extract(sword).orElseThrow());
        assertEquals(SHARP_MENDING, observation.enchantments(), "stored enchantments merge, the higher level wins");

        // The unrelated "other" key and a prefixed entry with a blank value must both be left out
        // when the components are read back.
        Map<String, String> metadata = new HashMap<>(Map.of("other", "x"));
        ItemComponentExtractor.putMetadata(metadata, Map.of("trim", "gold", "potion", "swiftness"));
        metadata.put(ItemComponentExtractor.PREFIX + "blank", " ");
        assertEquals(Map.of("trim", "gold", "potion", "swiftness"), ItemComponentExtractor.fromMetadata(metadata));

        // Only the full id of a known item passes; a nonexistent id, a log and a foreign namespace
        // are all rejected.
        assertTrue(ConditionEligibleItems.supports("minecraft:diamond_sword"));
        assertFalse(ConditionEligibleItems.supports("minecraft:sword"));
        assertFalse(ConditionEligibleItems.supports("minecraft:oak_log"));
        assertFalse(ConditionEligibleItems.supports("other:iron_helmet"));
    }

    @Test
    void classificationComparesWithTheCanonicalRecordInOrder() {
        // The checks run from the plainest case outward: an exact match, an extra enchantment, a
        // known bugged variant, a different base, a different id, and missing canonical data.
        var clean = CanonicalClassifier.classify("event:a", "minecraft:diamond_sword", SHARP, List.of(),
                "event:a", "minecraft:diamond_sword", SHARP);
        assertEquals(EventItemCondition.CLEAN, clean.condition());
        var unclean = CanonicalClassifier.classify("event:a", "minecraft:diamond_sword", SHARP, List.of(),
                "event:a", "minecraft:diamond_sword", SHARP_MENDING);
        assertEquals(EventItemCondition.UNCLEAN, unclean.condition());
        assertEquals(Set.of(ValueModifier.ADDED_MENDING), unclean.valueModifiers());
        // The extra mending here matches a listed bugged variant, so the result is BUGGED instead
        // of UNCLEAN.
        assertEquals(EventItemCondition.BUGGED, CanonicalClassifier.classify("event:a", "minecraft:diamond_sword", SHARP,
                List.of(SHARP_MENDING), "event:a", "minecraft:diamond_sword", SHARP_MENDING).condition());
        var otherBase = CanonicalClassifier.classify("event:a", "minecraft:iron_sword", SHARP, List.of(SHARP_MENDING),
                "event:a", "minecraft:diamond_sword", SHARP_MENDING);
        // The base differs from the canonical one, yet the enchantment diff is still computed and
        // shows the added mending.
        assertEquals(EventItemCondition.UNKNOWN_VARIANT, otherBase.condition());
        assertEquals(Map.of("minecraft:mending", 1), otherBase.enchantmentDiff().added());
        assertEquals(EventItemCondition.UNKNOWN, CanonicalClassifier.classify("event:a", null, SHARP, null,
                "event:b", "minecraft:diamond_sword", SHARP).condition());
        assertEquals(EventItemCondition.UNKNOWN, CanonicalClassifier.classify("event:a", null, SHARP, null,
                "event:a", "minecraft:bow", SHARP).condition());
        // A blank canonical base together with null current enchantments against an empty
        // canonical set must classify as CLEAN.
        assertEquals(EventItemCondition.CLEAN, CanonicalClassifier.classify("event:a", " ", Map.of(), null,
                "event:a", "minecraft:golden_boots", null).condition());

        var diff = CanonicalClassifier.classify("event:a", null, Map.of(), null, "event:a", "minecraft:diamond_sword",
                Map.of("mixelpixel:soul_bound", 1, "minecraft:unbreaking", 3, "minecraft:looting", 3)).enchantmentDiff();
        // Three added enchantments produce only two modifiers: the soul-bound id maps to its own
        // modifier, and the other two additions share ADDED_ENCHANTMENT.
        assertEquals(Set.of(ValueModifier.ADDED_SOUL_BOUND, ValueModifier.ADDED_ENCHANTMENT), CanonicalClassifier.modifiers(diff));
    }

    @Test
    void protocolDtosOfTheCaptureValidateAndKeysAgree() {
        AuctionObserver.Capture capture = capture();
        for (var listing : capture.listings()) {
            var observation = ProtocolMapper.observation(listing, NOW).orElseThrow();
            // The seller is passed as the failure message, so a rejected listing names itself.
            assertEquals(Optional.empty(), ProtocolValidator.observation(observation, NOW), listing.seller());
        }
        PageCaptureTracker tracker = new PageCaptureTracker();
        tracker.observe(capture.pageInfo(), NOW);
        // The page capture is built from the sighting at NOW + 1,300, after the stability wait has
        // passed.
        var page = ProtocolMapper.pageCapture(tracker.observe(capture.pageInfo(), NOW + 1_300).orElseThrow(), NOW + 1_300).orElseThrow();
        assertEquals(Optional.empty(), ProtocolValidator.pageCapture(page, NOW + 1_300));

        var logs = listing(capture, "Alex", 64);
        ProtocolV1.ItemDto item = ProtocolMapper.item(logs.itemSnapshot()).orElseThrow();
        // The key derived from the DTO must equal the key derived from the listing, so both paths
        // agree.
        assertEquals(MarketKeys.of(item), ProtocolMapper.marketKey(logs).orElseThrow());
        // Listing keys must not depend on the case of the seller name.
        assertEquals(MarketKeys.listingKey("k", "Alex", 5, 1), MarketKeys.listingKey("k", "ALEX", 5, 1));
        ProtocolV1.ItemDto special = ProtocolMapper.item(listing(capture, "Tom", 1).itemSnapshot()).orElseThrow();
        // The special item DTO with its special item id removed must be rejected, and the
        // validator must name exactly that field.
        ProtocolV1.ItemDto withoutId = new ProtocolV1.ItemDto(special.itemId(), special.displayName(), special.classification(),
                null, special.enchantments(), null, null, null, null, null, 2);
        assertEquals(Optional.of("specialItemId"), ProtocolValidator.item(withoutId));
        ProtocolV1.ItemDto crateWithoutKey = new ProtocolV1.ItemDto("minecraft:chest", "Kiste", "STORAGE_CRATE",
                null, Map.of(), null, null, null, null, null, 2);
        assertEquals(Optional.of("clientFingerprint"), ProtocolValidator.item(crateWithoutKey));
        // With 2 as the last argument an item passes validation, while 11 is rejected on
        // identityVersion.
        assertEquals(Optional.of("identityVersion"), ProtocolValidator.item(new ProtocolV1.ItemDto(item.itemId(), item.displayName(),
                item.classification(), null, Map.of(), null, null, null, null, null, 11)));
        assertTrue(ProtocolValidator.evidence(ProtocolMapper.evidence("event:dragon_blade", "minecraft:diamond_sword",
                SHARP, "CONTAINER", NOW).orElseThrow(), NOW).isEmpty());

        // With both flags false, 60,000 apart is compatible and 60,001 apart is not; a null first
        // value is accepted. When only the first flag is true, 1,000,000 against 50,000,000 passes
        // but the reverse order fails.
        assertTrue(MarketKeys.expiriesCompatible(null, false, 5L, false));
        assertTrue(MarketKeys.expiriesCompatible(60_000L, false, 0L, false));
        assertFalse(MarketKeys.expiriesCompatible(60_001L, false, 0L, false));
        assertTrue(MarketKeys.expiriesCompatible(1_000_000L, true, 50_000_000L, false));
        assertFalse(MarketKeys.expiriesCompatible(50_000_000L, true, 1_000_000L, false));
        assertTrue(MarketKeys.expiriesCompatible(0L, true, 86_460_000L, true));
    }

    @Test
    void statisticsSummariseSalesAndEstimateTheValue() {
        String fingerprint = "NORMAL|minecraft:oak_log";
        List<MarketModels.CompletedSale> sales = List.of(
                new MarketModels.CompletedSale("s1", fingerprint, NOW - 3_600_000L, 60_000, 64, "USER_CONFIRMED_PAID_PRICE"),
                new MarketModels.CompletedSale("s2", fingerprint, NOW - 7_200_000L, 64_000, 64, "USER_CONFIRMED_PAID_PRICE"),
                new MarketModels.CompletedSale("s3", fingerprint, NOW - 86_400_000L, 62_000, 64, "USER_CONFIRMED_PAID_PRICE"),
                new MarketModels.CompletedSale("old", fingerprint, NOW - 30 * 86_400_000L, 1_000, 64, "USER_CONFIRMED_PAID_PRICE"));
        // The 7-day window drops the sale from 30 days ago. Of the totals 60,000, 64,000 and
        // 62,000 the typical total is 62,000, and 62,000 / 64 = 968.75 per unit.
        MarketModels.SaleStats saleStats = CompletedSaleStatistics.calculate(fingerprint, sales, NOW, 7);
        assertEquals(3, saleStats.count());
        assertEquals(62_000D, saleStats.typicalTotal());
        assertEquals(968.75, saleStats.typicalUnit());

        List<MarketValue.Sample> samples = List.of(
                new MarketValue.Sample(1, 950, "local", NOW - 3_600_000L, 1.0, true),
                new MarketValue.Sample(2, 1_000, "global", NOW - 7_200_000L, 0.8, true),
                new MarketValue.Sample(3, 970, "peer", NOW - 86_400_000L, 0.6, true));
        MarketValue.Estimate value = MarketValue.estimate(samples, NOW, 0);
        // 970 is the middle of the three prices 950, 970 and 1,000.
        assertEquals(970D, value.value());
        assertEquals("CONFIRMED_SALES", value.evidenceSource());
        // Excluding listing 3 leaves two samples, and the estimate is then expected to have no
        // value.
        assertNull(MarketValue.estimate(samples, NOW, 3).value(), "a listing never supports its own estimate");
        // At NOW − 7,200,001 the first two samples lie in the future. Only the day-old sample
        // remains, and no value results.
        assertNull(MarketValue.estimate(samples, NOW - 7_200_001L, 0).value(), "future samples are dropped");

        // Each of the following cases changes one argument against this HIGH baseline and expects
        // the confidence to fall.
        assertEquals(MarketModels.Confidence.HIGH, MarketStatistics.askingConfidence(50, 5, 90, 100, 110, false));
        assertEquals(MarketModels.Confidence.MEDIUM, MarketStatistics.askingConfidence(10, 5, 90, 100, 110, false));
        assertEquals(MarketModels.Confidence.LOW, MarketStatistics.askingConfidence(20, 4, 90, 100, 110, false));
        assertEquals(MarketModels.Confidence.LOW, MarketStatistics.askingConfidence(50, 50, 50, 100, 111, false));
        assertEquals(MarketModels.Confidence.LOW, MarketStatistics.askingConfidence(50, 50, 90, 100, 110, true));
        // Linear interpolation: position 0.25 × (4 − 1) = 0.75 gives 10 + 0.75 × 10 = 17.5.
        assertEquals(17.5, MarketStatistics.quantile(List.of(10D, 20D, 30D, 40D), 0.25));
    }

    @Test
    void dealsPreferReliableSalesAndSuppressUnsafeListings() {
        var sales = new DealScoring.Reference(DealScoring.Kind.SALES, DealScoring.Origin.LOCAL, 1_000, MarketModels.Confidence.MEDIUM, 3);
        var asking = new DealScoring.Reference(DealScoring.Kind.ASKING, DealScoring.Origin.GLOBAL_FRESH, 1_000, MarketModels.Confidence.HIGH, 50);
        var thin = new DealScoring.Reference(DealScoring.Kind.SALES, DealScoring.Origin.GLOBAL_FRESH, 1_000, MarketModels.Confidence.HIGH, 2);
        // Local sales with three samples beat fresh global asking prices and thin sales with only
        // two samples, even though those carry HIGH confidence.
        assertEquals(sales, DealScoring.choose(List.of(thin, asking, sales)).orElseThrow());
        assertEquals(asking, DealScoring.choose(List.of(thin, asking)).orElseThrow());
        assertTrue(DealScoring.choose(List.of()).isEmpty());

        var visible = DealScoring.Context.visible(LiquidityModel.Liquidity.HIGH);
        var defaults = DealScoring.Thresholds.defaults();
        // Worked example: a unit reference of 1,000 times 64 gives a market value of 64,000, and
        // 40,000 is graded WEAK against it.
        var deal = DealScoring.evaluate(40_000, 64, sales, visible, defaults).orElseThrow();
        assertEquals(DealScoring.Grade.WEAK, deal.grade());
        assertEquals(64_000D, deal.marketValue());
        assertEquals(DealScoring.Grade.SUPPRESSED, DealScoring.evaluate(40_000, 64, sales, visible.withCondition(false), defaults).orElseThrow().grade());
        // The same price is suppressed when the reference is the thin two-sample one.
        assertEquals(DealScoring.Grade.SUPPRESSED, DealScoring.evaluate(40_000, 64, thin, visible, defaults).orElseThrow().grade());
        // Worked example: (64,000 − 45,000) / 64,000 = 29.7 % off, which is enough against sales
        // but not against asking prices.
        assertTrue(DealScoring.evaluate(45_000, 64, sales, visible, defaults).isPresent(), "29.7% off is enough against sales");
        assertTrue(DealScoring.evaluate(45_000, 64, asking, visible, defaults).isEmpty(), "asking prices need 30% off");
        // A saving of 100 on a single unit is below the minimum profit, so no deal is returned.
        assertTrue(DealScoring.evaluate(900, 1, sales, visible, defaults).isEmpty(), "profit below 10,000");

        // With these arguments, 9,000 is still FAIR and 8,999 is the first GOOD_DEAL, so the
        // boundary sits exactly at 9,000.
        assertEquals(AuctionRecommendation.Kind.FAIR, AuctionRecommendation.assess(9_000L, 10, true, 1_000D, 3).kind());
        assertEquals(AuctionRecommendation.Kind.GOOD_DEAL, AuctionRecommendation.assess(8_999L, 10, true, 1_000D, 3).kind());
        assertEquals(AuctionRecommendation.Kind.OVERPRICED, AuctionRecommendation.assess(1_101L, 10, false, 1_000D, 3).kind());
        // Two sales below the required count, or no reference at all, each produce their own
        // reason text.
        assertEquals("Few recent sales", AuctionRecommendation.assess(900L, 1, false, 1_000D, 2).reason());
        assertEquals("No recent sold data", AuctionRecommendation.assess(900L, 1, false, null, 5).reason());
    }
}
