/*
 * Reads the slots of the open container screen in the Minecraft client and turns each non-empty
 * stack into a raw item record and, on auction screens, into auction listings with page metadata.
 * capture drives everything: it checks the title for an auction word and reads the sort control
 * once. Then, for each slot, it reads name, lore, tooltip, enchantments and special-item identity,
 * classifies the item, builds a fingerprint, parses price and remaining time, and decides whether
 * the slot is a listing. After the loop, page metadata is derived from the title and the count of
 * listing-shaped slots. The only instance state is the canonical event repository and an optional
 * discovery registry; the static helpers can be called without an instance.
 */
package dev.sydetor.market;

import dev.sydetor.canonical.CanonicalProvenance;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.ConditionEligibleItems;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import dev.sydetor.special.EventItemAssessment;
import dev.sydetor.special.EventItemCondition;
import dev.sydetor.special.EventItemConditionEvaluator;
import dev.sydetor.special.MarketVariantSignature;
import dev.sydetor.special.SpecialItemIdentity;
import dev.sydetor.special.SpecialItemIdentityExtractor;
import dev.sydetor.special.SpecialItemObservation;
import dev.sydetor.special.VariantFingerprint;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class AuctionObserver {

    /**
     * Snapshot of a listing slot taken at capture time, so a later action can confirm the slot
     * still shows the same listing before acting on it.
     */
    public record OpenContext(
            int containerId,
            int stateId,
            int slot,
            int quantity,
            String baseItem,
            String specialItemId,
            String normalizedFingerprint,
            long price,
            long observedAt,
            Long expiresAt,
            String listingId
    ) {

        public boolean matches(
                int currentContainerId,
                int currentStateId,
                int currentSlot,
                int currentQuantity,
                String currentBase,
                String currentSpecialId,
                String currentFingerprint,
                Long currentPrice,
                String currentListingId,
                long now
        ) {
            // Every identity field must be equal and the price must be present and equal. The null
            // check comes before the unboxing comparison, so a null current price returns false
            // instead of throwing. The time window is 0 to 120,000 ms after capture and before
            // expiry when expiry is known. Example: observedAt 1,000,000 and now 1,121,000 gives
            // 121,000 > 120,000, so there is no match. A clock earlier than observedAt also fails.
            // The special item id is compared with Objects.equals, so two nulls match.
            return containerId == currentContainerId
                    && stateId == currentStateId
                    && slot == currentSlot
                    && quantity == currentQuantity
                    && baseItem.equals(currentBase)
                    && Objects.equals(specialItemId, currentSpecialId)
                    && normalizedFingerprint.equals(currentFingerprint)
                    && currentPrice != null
                    && price == currentPrice
                    && listingId.equals(currentListingId)
                    && now >= observedAt
                    && now - observedAt <= 120_000L
                    && (expiresAt == null || now < expiresAt);
        }
    }

    /**
     * One record per non-empty slot, including player inventory slots. openContext stays null
     * unless the slot has a parsed price, a preview hint and sits outside the player inventory.
     */
    public record RawItem(
            int slot,
            String screenTitle,
            String itemId,
            String name,
            int quantity,
            String components,
            Map<String, Integer> enchantments,
            List<String> lore,
            List<String> tooltipLines,
            Long parsedPrice,
            Integer remainingSeconds,
            String fingerprint,
            MarketModels.Classification classification,
            MarketModels.EventItemSnapshot eventItem,
            MarketModels.StorageCrateSnapshot storageCrate,
            ItemStack stack,
            OpenContext openContext
    ) {
    }

    /**
     * Page metadata derived from the auction title and the slots observed
     * in the same container.
     */
    public record PageInfo(
            String category,
            int page,
            int totalPages,
            List<String> listingRefs,
            boolean complete,
            String sortMode
    ) {

        /** Page info without detected sort mode. */
        public PageInfo(String category, int page, int totalPages,
                        List<String> listingRefs, boolean complete) {
            this(category, page, totalPages, listingRefs, complete, null);
        }
    }

    /**
     * Result of scanning one screen: the listings, the raw items and page metadata.
     * {@link PageInfo} is null outside auction screens or when the title carries no page.
     */
    public record Capture(List<MarketModels.AuctionListing> listings, List<RawItem> rawItems,
                          PageInfo pageInfo) {

        /**
         * Capture with no page info, used when the screen is not a container screen.
         */
        public Capture(List<MarketModels.AuctionListing> listings, List<RawItem> rawItems) {
            this(listings, rawItems, null);
        }
    }

    /**
     * Case-insensitive Unicode match for the German or English auction words; the lookarounds
     * reject a match with a letter or digit directly before or after it, so the word cannot be
     * part of a longer word.
     */
    private static final Pattern AUCTION_TITLE =
            Pattern.compile("(?iu)(?<![\\p{L}\\p{N}])(?:auktion(?:en|shaus)?|auction(?:s| house)?)(?![\\p{L}\\p{N}])");

    private final CanonicalEventItemRepository canonicalEvents;
    /**
     * Null when built with the one-argument constructor; capture then skips discovery reporting.
     */
    private final DiscoveredSpecialItemRegistry discovered;

    public AuctionObserver(CanonicalEventItemRepository canonicalEvents) {
        this(canonicalEvents, null);
    }

    public AuctionObserver(CanonicalEventItemRepository canonicalEvents, DiscoveredSpecialItemRegistry discovered) {
        this.canonicalEvents = canonicalEvents;
        this.discovered = discovered;
    }

    /**
     * Special items get the variant fingerprint of their observation. Other items get the normal
     * fingerprint of item id, merged enchantments and relevant custom data with a "|null" suffix.
     * That is the same custom string capture builds, so a normal item fingerprints the same way in
     * both places. OpenContext stores this value so it can be recomputed from a live stack and
     * compared.
     */
    public static String normalizedFingerprint(ItemStack stack) {
        String base = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        Optional<SpecialItemIdentity> identity = SpecialItemIdentityExtractor.extract(stack);
        if (identity.isPresent()) {
            return VariantFingerprint.of(SpecialItemObservation.from(stack, identity.get()));
        }
        Map<String, Integer> enchantments = readEnchantments(stack);
        return Fingerprint.normal(
                base,
                enchantments,
                SpecialItemObservation.relevantCustomData(stack) + "|null");
    }

    /**
     * The TreeMap keeps keys sorted, so fingerprints built from this map do not depend on
     * component order. Applied and stored enchantments are merged by keeping the higher level:
     * applied sharpness 3 and stored sharpness 5 give 5.
     */
    private static Map<String, Integer> readEnchantments(ItemStack stack) {
        Map<String, Integer> result = new TreeMap<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            result.put(entry.getKey().getRegisteredName(), entry.getIntValue());
        }
        ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
        if (stored != null) {
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : stored.entrySet()) {
                result.merge(entry.getKey().getRegisteredName(), entry.getIntValue(), Math::max);
            }
        }
        return result;
    }

    public boolean isAuctionScreen(Minecraft client) {
        if (client.gui.screen() instanceof AbstractContainerScreen<?> screen) {
            String title = MarketText.plain(screen.getTitle().getString());
            // A title qualifies only if it contains an auction word and AuctionMenu.isOwnTitle
            // rejects it.
            return AUCTION_TITLE.matcher(title).find() && !AuctionMenu.isOwnTitle(title);
        }
        return false;
    }

    public Capture capture(Minecraft client) {
        if (client.gui.screen() instanceof AbstractContainerScreen<?> screen) {
            boolean auctionScreen = isAuctionScreen(client);
            String title = MarketText.plain(screen.getTitle().getString());
            List<MarketModels.AuctionListing> listings = new ArrayList<>();
            List<RawItem> raw = new ArrayList<>();
            int listingSlots = 0;
            // A paged view needs a page number of at least 1 in the title; it lets priced slots
            // count as listings without a preview hint.
            boolean pagedView = auctionScreen && AuctionMenu.page(title).number() >= 1;
            // Read once per capture, not per slot; null outside auction screens or when no sort
            // control with a known mode is found.
            String detectedSortMode = auctionScreen ? detectSortMode(screen, client) : null;
            for (Slot slot : screen.getMenu().slots) {
                ItemStack stack = slot.getItem();
                // Empty slots produce neither a raw item nor a listing.
                if (stack.isEmpty()) {
                    continue;
                }
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                String name = ItemAppearance.plainName(stack.getHoverName());
                ItemLore itemLore = stack.get(DataComponents.LORE);
                List<String> lore = itemLore == null ? List.of() : itemLore.lines().stream().map(Component::getString).toList();
                List<String> tooltipLines;
                try {
                    tooltipLines = stack.getTooltipLines(Item.TooltipContext.of(client.level), client.player, TooltipFlag.ADVANCED)
                            .stream()
                            .map(Component::getString)
                            .toList();
                } catch (RuntimeException exception) {
                    // If building the tooltip throws, the slot is still recorded, with its name as
                    // the only tooltip line for parsing.
                    tooltipLines = List.of(name);
                }
                String components = stack.getComponents().toString();
                Map<String, Integer> enchantments = readEnchantments(stack);
                String relevantCustom = SpecialItemObservation.relevantCustomData(stack);
                // Same shape as the custom part built in normalizedFingerprint, so normal-item
                // fingerprints agree.
                String custom = relevantCustom + "|null";
                // String.valueOf yields "null" when the component is absent, so the unknown-item
                // hash input is always defined.
                String model = String.valueOf(stack.get(DataComponents.CUSTOM_MODEL_DATA));
                Map<String, String> metadata = new TreeMap<>();
                // Page metadata goes only on slots outside the player inventory; with no player,
                // every slot counts as outside.
                if (auctionScreen && (client.player == null || slot.container != client.player.getInventory())) {
                    metadata.put("auctionTotalPages", Integer.toString(AuctionMenu.page(title).total()));
                    metadata.put("auctionPage", Integer.toString(AuctionMenu.page(title).number()));
                    metadata.put("auctionCategory", AuctionMenu.page(title).category());
                    metadata.put("auctionSlot", Integer.toString(slot.index));
                    if (detectedSortMode != null) {
                        metadata.put("auctionSortMode", detectedSortMode);
                    }
                }
                Map<String, String> variantAttrs = ItemComponentExtractor.extract(stack);
                ItemComponentExtractor.putMetadata(metadata, variantAttrs);
                if (stack.get(DataComponents.CUSTOM_DATA) != null) {
                    metadata.put("custom_data", stack.get(DataComponents.CUSTOM_DATA).toString());
                }
                if (stack.get(DataComponents.CUSTOM_MODEL_DATA) != null) {
                    metadata.put("custom_model_data", stack.get(DataComponents.CUSTOM_MODEL_DATA).toString());
                }
                ItemAppearance.put(metadata, stack, itemId);
                MarketModels.StorageCrateSnapshot crate = StorageCrateParser.parse(name, tooltipLines);
                Optional<SpecialItemIdentity> identity = SpecialItemIdentityExtractor.extract(stack);
                SpecialItemObservation observation = identity
                        .map(id -> SpecialItemObservation.from(stack, id))
                        .orElse(null);
                // An assessment exists only for identified special items, resolved against the
                // canonical repository by special id and item id.
                EventItemAssessment assessment = identity.isPresent()
                        ? EventItemConditionEvaluator.assess(
                        canonicalEvents.resolve(identity.get().specialItemId(), itemId),
                        observation
                ) : null;
                EventItemCondition condition = assessment == null ? EventItemCondition.UNKNOWN : assessment.condition();
                // The condition is mapped across by constant name, so MarketModels.Condition must
                // have a constant for every EventItemCondition name or valueOf throws.
                MarketModels.EventItemSnapshot event = identity.isPresent()
                        ? new MarketModels.EventItemSnapshot(
                        identity.get().specialItemId(),
                        MarketModels.Condition.valueOf(condition.name()),
                        enchantments,
                        ConditionEligibleItems.supports(itemId) ? eventChanges(assessment) : List.of(),
                        EventItemConditionEvaluator.snapshotConfidence(assessment)
                ) : null;
                identity.ifPresent(id -> {
                    metadata.put("specialItemId", id.specialItemId());
                    metadata.put("identitySource", "PublicBukkitValues[core:special-item]");
                });
                if (observation != null) {
                    metadata.put("variantFingerprint", VariantFingerprint.of(observation));
                }
                if (assessment != null) {
                    metadata.put("valueModifiers", assessment.valueModifiers().stream().sorted().toList().toString());
                }
                if (assessment != null) {
                    putCanonicalMetadata(metadata, assessment);
                }
                AuctionTooltipParser.Parsed parsed = AuctionTooltipParser.parse(name, tooltipLines);
                // Precedence: event item, other special item, storage crate, unidentified item
                // with relevant custom data, then normal. Example: no identity, no crate and empty
                // custom data give NORMAL_ITEM.
                MarketModels.Classification kind = identity.isPresent() && identity.get().kind() == SpecialItemIdentity.Kind.EVENT_ITEM
                        ? MarketModels.Classification.EVENT_ITEM
                        : identity.isPresent() ? MarketModels.Classification.SPECIAL_ITEM
                        : crate != null ? MarketModels.Classification.STORAGE_CRATE
                        : !relevantCustom.isEmpty() ? MarketModels.Classification.UNKNOWN_SPECIAL_ITEM : MarketModels.Classification.NORMAL_ITEM;
                String observedVariant = observation == null ? "" : VariantFingerprint.of(observation);
                // The fingerprint scheme follows the same precedence as the classification, so
                // items of one kind share one key format.
                String fingerprint = event != null
                        ? MarketVariantSignature.from(observation, assessment).key()
                        : identity.isPresent() ? "SPECIAL|" + identity.get().specialItemId() + "|ENCHANTMENTS=" + observedVariant.substring(0, 20)
                        : crate != null ? crate.crateFingerprint() + "|" + crate.contentsFingerprint()
                        : kind == MarketModels.Classification.NORMAL_ITEM ? Fingerprint.normal(itemId, enchantments, custom)
                        : "UNKNOWN|" + itemId + "|" + Fingerprint.hash(MarketText.key(name) + Fingerprint.fields(enchantments) + model + relevantCustom);
                Long price = parsed.price();
                Integer remaining = parsed.remainingSeconds();
                String seller = parsed.seller();
                if (parsed.remainingPrecision() != null) {
                    metadata.put("remainingPrecision", parsed.remainingPrecision());
                }
                // Same outside-the-inventory test as the metadata check above; a null player
                // counts as outside.
                boolean outsideInventory = client.player == null || slot.container != client.player.getInventory();
                boolean hinted = AuctionTooltipParser.hasPreviewHint(lore);
                // Listing-shaped slots are counted even when they produce no listing; pageInfo
                // compares this count with the listings to judge completeness.
                boolean listingShaped = auctionScreen && listingShaped(outsideInventory, pagedView, hinted, price);
                if (listingShaped) {
                    listingSlots++;
                }
                // Every special item seen on an auction screen is reported to the discovery
                // registry, whether or not it is listing-shaped.
                if (auctionScreen && discovered != null && observation != null) {
                    discovered.observe(observation,
                            "auction|" + screen.getMenu().containerId
                                    + "|" + slot.index + "|" + fingerprint + "|" + price + "|" + seller);
                }
                long now = System.currentTimeMillis();
                // An observation id exists only on auction screens with a parsed price; without
                // it, the slot yields neither an open context nor a listing.
                String unique = auctionScreen && price != null
                        ? AuctionTooltipParser.observationId(title, slot.index, itemId, name, stack.getCount(), fingerprint, price, seller, tooltipLines)
                        : null;
                // An open context is built only for a slot with an observation id and a preview
                // hint that lies outside the player inventory.
                OpenContext openContext = unique == null || !hinted || !outsideInventory
                        ? null
                        : new OpenContext(
                        screen.getMenu().containerId,
                        screen.getMenu().getStateId(),
                        slot.index,
                        stack.getCount(),
                        itemId,
                        identity.map(SpecialItemIdentity::specialItemId).orElse(null),
                        normalizedFingerprint(stack),
                        price,
                        now,
                        remaining == null ? null : now + remaining * 1000L,
                        unique
                );
                // The raw record keeps a copy of the stack, so later changes to the slot do not
                // alter it.
                raw.add(new RawItem(slot.index, title, itemId, name, stack.getCount(), components, enchantments, lore, tooltipLines,
                        price, remaining, fingerprint, kind, event, crate, stack.copy(), openContext));
                // Both conditions are needed: the observation id already implies an auction screen
                // and a price, and listing shape adds the slot and hint or paging rules.
                if (unique != null && listingShaped) {
                    MarketModels.ItemSnapshot item = new MarketModels.ItemSnapshot(
                            itemId,
                            name,
                            MarketText.plain(name),
                            stack.getCount(),
                            components,
                            metadata,
                            enchantments,
                            observation == null ? lore : observation.intrinsicLore(),
                            stack.isDamageableItem() ? stack.getMaxDamage() - stack.getDamageValue() : null,
                            kind,
                            fingerprint,
                            event,
                            crate
                    );
                    listings.add(new MarketModels.AuctionListing(
                            unique,
                            now,
                            seller,
                            price,
                            remaining == null ? null : now + remaining * 1000L,
                            remaining,
                            stack.getCount(),
                            item,
                            title,
                            tooltipLines,
                            Fingerprint.hash(fingerprint + "|" + price + "|" + seller)
                    ));
                }
            }
            // The lists are returned as immutable copies; page info is only attempted on auction
            // screens and is null there when the title has no page.
            return new Capture(
                    List.copyOf(listings),
                    List.copyOf(raw),
                    auctionScreen ? pageInfo(title, listings, listingSlots, detectedSortMode) : null
            );
        }
        return new Capture(List.of(), List.of());
    }

    /**
     * Detects the active auction sort mode from the sort control's lore.
     * Scans the screen's non-player slots for the sort control item.
     */
    private static String detectSortMode(AbstractContainerScreen<?> screen, Minecraft client) {
        // The first sort control with a known mode wins; player inventory slots and stacks without
        // lore are skipped.
        for (Slot slot : screen.getMenu().slots) {
            if (client.player != null && slot.container == client.player.getInventory()) {
                continue;
            }
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
                continue;
            }
            ItemLore itemLore = stack.get(DataComponents.LORE);
            if (itemLore == null) {
                continue;
            }
            String name = ItemAppearance.plainName(stack.getHoverName());
            List<String> loreStrings = itemLore.lines().stream().map(Component::getString).toList();
            // Name and lore strings identify the sort control; the mode itself is read from the
            // raw lore components below.
            if (AuctionMenu.control(name, loreStrings) != AuctionMenu.Control.SORT) {
                continue;
            }
            AuctionSortMode mode = AuctionSortControl.read(itemLore.lines()).mode();
            if (mode != null && mode != AuctionSortMode.UNKNOWN) {
                return mode.name();
            }
        }
        return null;
    }

    /**
     * A slot outside the player inventory is listing-shaped when it carries a
     * preview hint, or when the view is paged and a price was parsed.
     */
    static boolean listingShaped(boolean outsideInventory, boolean pagedView, boolean previewHint, Long price) {
        // Example: outside the inventory with a paged view, no hint and price 500 gives true; the
        // same slot with no price gives false. Inventory slots are never listing-shaped.
        return outsideInventory && (previewHint || (pagedView && price != null));
    }

    /** Page metadata without sort mode; null when the title carries no page. */
    static PageInfo pageInfo(String title, List<MarketModels.AuctionListing> listings, int listingSlots) {
        return pageInfo(title, listings, listingSlots, null);
    }

    /** Page metadata with optional detected sort mode. */
    static PageInfo pageInfo(String title, List<MarketModels.AuctionListing> listings,
                             int listingSlots, String sortMode) {
        AuctionMenu.Page page = AuctionMenu.page(title);
        // A title with no page number of at least 1 yields no page info.
        if (page.number() < 1) {
            return null;
        }
        List<String> refs = listings.stream().map(MarketModels.AuctionListing::uniqueObservedId).toList();
        // References keep the order in which listings were captured, which is slot order.
        return new PageInfo(
                page.category(),
                page.number(),
                Math.max(page.total(), page.number()),
                refs,
                listingSlots == listings.size(),
                sortMode
        );
    }

    public static void putCanonicalMetadata(Map<String, String> metadata, EventItemAssessment assessment) {
        CanonicalProvenance provenance = assessment.provenance();
        // Without provenance, nothing is written.
        if (provenance == null) return;
        metadata.put("canonicalSource", provenance.source().name());
        metadata.put("canonicalStatus", provenance.status().name());
        if (provenance.confidence() != null)
            metadata.put("canonicalConfidence", provenance.confidence().name());
        // The evidence count is written only when positive; confidence and reason only when
        // present.
        if (provenance.distinctCopies() > 0)
            metadata.put("canonicalEvidenceCopies", Integer.toString(provenance.distinctCopies()));
        if (provenance.reason() != null)
            metadata.put("canonicalReason", provenance.reason());
    }

    public static List<String> eventChanges(EventItemAssessment assessment) {
        // A missing or UNKNOWN assessment yields the single "no verified definition" line. The
        // provenance summary is added only when a reason exists that differs from the fixed "no
        // canonical evidence" text.
        if (assessment == null || assessment.condition() == EventItemCondition.UNKNOWN) {
            CanonicalProvenance provenance = assessment == null ? null : assessment.provenance();
            if (provenance != null && provenance.reason() != null
                    && !provenance.reason().equals("Keine kanonische Evidenz"))
                return List.of("Keine verifizierte kanonische Definition", "Kanonisch: " + provenance.summary());
            return List.of("Keine verifizierte kanonische Definition");
        }
        List<String> changes = new ArrayList<>();
        // An inferred canonical source is noted first, before the enchantment differences.
        if (assessment.provenance() != null && assessment.provenance().source().inferred())
            changes.add("Kanonisch: " + assessment.provenance().summary());
        assessment.enchantmentDiff().added().forEach((id, level) -> changes.add("Added: " + id + " = " + level));
        assessment.enchantmentDiff().removed().forEach((id, level) -> changes.add("Removed: " + id + " = " + level));
        // Changed levels read canonical to current, e.g. canonical 3 and current 5 give "3 → 5".
        assessment.enchantmentDiff().changed().forEach((id, level) -> changes.add("Changed: " + id + " " + level.canonical() + " → " + level.current()));
        if (assessment.condition() == EventItemCondition.UNKNOWN_VARIANT) changes.add("Nicht sicher einordenbare Variante");
        if (assessment.condition() == EventItemCondition.BUGGED) changes.add("Verifizierte historische Bug-Variante");
        // Value modifiers are sorted so the output order is stable; the result is an immutable
        // copy.
        assessment.valueModifiers().stream().sorted().forEach(value -> changes.add("Value modifier: " + value));
        return List.copyOf(changes);
    }
}
