package com.mk.skyalarms

import java.time.ZoneId
import java.util.Locale

/**
 * Offline airport ↔ IANA-time-zone catalog that makes the "Time zone" setting searchable by city name or airport
 * code (IATA 3-letter / ICAO 4-letter) anywhere in the world.
 *
 * Every resolved value is a valid IANA ID (`Asia/Qatar`, `America/New_York`, …): the airport code is only a
 * SELECTION aid to find the right city-zone (a code like `DOH` isn't an IANA ID).
 * No internet is used — the IANA list ships with the JDK and the curated table below is bundled.
 */
object ZoneCatalog {

    /** One airport/city entry. [label] is what is displayed. */
    data class Entry(val city: String, val iata: String, val icao: String, val zone: String) {
        /**
         * Fallback entries have no airport codes, so they get the short "city · zone" form.
         */
        val label: String =
            if (iata.isNotEmpty() && icao.isNotEmpty()) "$city  ·  $iata / $icao  ·  $zone" else "$city  ·  $zone"

        // Precomputed once: [matches] runs over every entry on each search.
        private val haystack: String = "$city $iata $icao $zone".lowercase(Locale.US).replace('_', ' ')

        /**
         * [q] must already be lowercased and '_'-free; [search] prepares it, and other callers
         * must do the same or mixed-case queries never match.
         */
        fun matches(q: String): Boolean = haystack.contains(q)

        /** Sort rank: city prefix first, then exact airport code, then city substring, then the rest. */
        fun rank(q: String): Int = when {
            // [q] is expected lowercased. Lower ranks sort first, and [search] breaks ties by city
            // name.
            city.lowercase(Locale.US).startsWith(q) -> 0
            // Codes are compared whole, so "do" does not rank DOH as a code hit, though it may
            // still match by substring. Empty codes never equal a non-empty query.
            iata.lowercase(Locale.US) == q || icao.lowercase(Locale.US) == q -> 1
            city.lowercase(Locale.US).contains(q) -> 2
            else -> 3
        }

        /**
         * Views that render items through toString show the label.
         */
        override fun toString() = label // suggestion label accessor
    }

    /**
     * Order matters: it decides which city names a shared zone, and it is the list shown for an
     * empty query.
     */
    private val CURATED: List<Entry> = listOf(
        // --- Gulf + immediate neighbours ---
        Entry("Doha", "DOH", "OTHH", "Asia/Qatar"),
        Entry("Dubai", "DXB", "OMDB", "Asia/Dubai"),
        Entry("Abu Dhabi", "AUH", "OMAA", "Asia/Dubai"),
        Entry("Bahrain", "BAH", "OBBI", "Asia/Bahrain"),
        Entry("Kuwait", "KWI", "OKBK", "Asia/Kuwait"),
        Entry("Riyadh", "RUH", "OERK", "Asia/Riyadh"),
        Entry("Jeddah", "JED", "OEJN", "Asia/Riyadh"),
        Entry("Muscat", "MCT", "OOMS", "Asia/Muscat"),
        Entry("Amman", "AMM", "OJAI", "Asia/Amman"),
        Entry("Beirut", "BEY", "OLBA", "Asia/Beirut"),
        Entry("Tel Aviv", "TLV", "LLBG", "Asia/Jerusalem"),
        Entry("Baghdad", "BGW", "ORBI", "Asia/Baghdad"),
        Entry("Tehran", "IKA", "OIIE", "Asia/Tehran"),
        Entry("Istanbul", "IST", "LTFM", "Europe/Istanbul"),
        Entry("Cairo", "CAI", "HECA", "Africa/Cairo"),
        // --- Europe ---
        Entry("London", "LHR", "EGLL", "Europe/London"),
        Entry("Manchester", "MAN", "EGCC", "Europe/London"),
        Entry("Edinburgh", "EDI", "EGPH", "Europe/London"),
        Entry("Dublin", "DUB", "EIDW", "Europe/Dublin"),
        Entry("Paris", "CDG", "LFPG", "Europe/Paris"),
        Entry("Nice", "NCE", "LFMN", "Europe/Paris"),
        Entry("Amsterdam", "AMS", "EHAM", "Europe/Amsterdam"),
        Entry("Brussels", "BRU", "EBBR", "Europe/Brussels"),
        Entry("Frankfurt", "FRA", "EDDF", "Europe/Berlin"),
        Entry("Munich", "MUC", "EDDM", "Europe/Berlin"),
        Entry("Berlin", "BER", "EDDB", "Europe/Berlin"),
        Entry("Zurich", "ZRH", "LSZH", "Europe/Zurich"),
        Entry("Geneva", "GVA", "LSGG", "Europe/Zurich"),
        Entry("Vienna", "VIE", "LOWW", "Europe/Vienna"),
        Entry("Milan", "MXP", "LIMC", "Europe/Rome"),
        Entry("Rome", "FCO", "LIRF", "Europe/Rome"),
        Entry("Venice", "VCE", "LIPZ", "Europe/Rome"),
        Entry("Madrid", "MAD", "LEMD", "Europe/Madrid"),
        Entry("Barcelona", "BCN", "LEBL", "Europe/Madrid"),
        Entry("Malaga", "AGP", "LEMG", "Europe/Madrid"),
        Entry("Lisbon", "LIS", "LPPT", "Europe/Lisbon"),
        Entry("Copenhagen", "CPH", "EKCH", "Europe/Copenhagen"),
        Entry("Oslo", "OSL", "ENGM", "Europe/Oslo"),
        Entry("Stockholm", "ARN", "ESSA", "Europe/Stockholm"),
        Entry("Helsinki", "HEL", "EFHK", "Europe/Helsinki"),
        Entry("Athens", "ATH", "LGAV", "Europe/Athens"),
        Entry("Warsaw", "WAW", "EPWA", "Europe/Warsaw"),
        Entry("Prague", "PRG", "LKPR", "Europe/Prague"),
        Entry("Budapest", "BUD", "LHBP", "Europe/Budapest"),
        Entry("Moscow", "SVO", "UUEE", "Europe/Moscow"),
        // --- Africa ---
        Entry("Johannesburg", "JNB", "FAOR", "Africa/Johannesburg"),
        Entry("Cape Town", "CPT", "FACT", "Africa/Johannesburg"),
        Entry("Nairobi", "NBO", "HKJK", "Africa/Nairobi"),
        Entry("Addis Ababa", "ADD", "HAAB", "Africa/Addis_Ababa"),
        Entry("Lagos", "LOS", "DNMM", "Africa/Lagos"),
        Entry("Accra", "ACC", "DGAA", "Africa/Accra"),
        Entry("Casablanca", "CMN", "GMMN", "Africa/Casablanca"),
        Entry("Dar es Salaam", "DAR", "HTDA", "Africa/Dar_es_Salaam"),
        // --- South/Central Asia ---
        Entry("Karachi", "KHI", "OPKC", "Asia/Karachi"),
        Entry("Lahore", "LHE", "OPLA", "Asia/Karachi"),
        Entry("Islamabad", "ISB", "OPIS", "Asia/Karachi"),
        Entry("Peshawar", "PEW", "OPPS", "Asia/Karachi"),
        Entry("Kabul", "KBL", "OAKB", "Asia/Kabul"),
        Entry("Delhi", "DEL", "VIDP", "Asia/Kolkata"),
        Entry("Mumbai", "BOM", "VABB", "Asia/Kolkata"),
        Entry("Bengaluru", "BLR", "VOBL", "Asia/Kolkata"),
        Entry("Chennai", "MAA", "VOMM", "Asia/Kolkata"),
        Entry("Hyderabad", "HYD", "VOHS", "Asia/Kolkata"),
        Entry("Colombo", "CMB", "VCBI", "Asia/Colombo"),
        Entry("Dhaka", "DAC", "VGHS", "Asia/Dhaka"),
        Entry("Kathmandu", "KTM", "VNKT", "Asia/Kathmandu"),
        Entry("Male", "MLE", "VRMM", "Indian/Maldives"),
        Entry("Almaty", "ALA", "UAAA", "Asia/Almaty"),
        Entry("Tashkent", "TAS", "UTTT", "Asia/Tashkent"),
        Entry("Baku", "GYD", "UBBB", "Asia/Baku"),
        // --- East/Southeast Asia ---
        Entry("Bangkok", "BKK", "VTBS", "Asia/Bangkok"),
        Entry("Singapore", "SIN", "WSSS", "Asia/Singapore"),
        Entry("Kuala Lumpur", "KUL", "WMKK", "Asia/Kuala_Lumpur"),
        Entry("Jakarta", "CGK", "WIII", "Asia/Jakarta"),
        Entry("Bali", "DPS", "WADD", "Asia/Makassar"),
        Entry("Manila", "MNL", "RPLL", "Asia/Manila"),
        Entry("Ho Chi Minh City", "SGN", "VVTS", "Asia/Ho_Chi_Minh"),
        Entry("Hanoi", "HAN", "VVNB", "Asia/Ho_Chi_Minh"),
        Entry("Hong Kong", "HKG", "VHHH", "Asia/Hong_Kong"),
        Entry("Shanghai", "PVG", "ZSPD", "Asia/Shanghai"),
        Entry("Beijing", "PEK", "ZBAA", "Asia/Shanghai"),
        Entry("Guangzhou", "CAN", "ZGGG", "Asia/Shanghai"),
        Entry("Taipei", "TPE", "RCTP", "Asia/Taipei"),
        Entry("Seoul", "ICN", "RKSI", "Asia/Seoul"),
        Entry("Tokyo Narita", "NRT", "RJAA", "Asia/Tokyo"),
        Entry("Tokyo Haneda", "HND", "RJTT", "Asia/Tokyo"),
        Entry("Osaka", "KIX", "RJBB", "Asia/Tokyo"),
        // --- Oceania ---
        Entry("Sydney", "SYD", "YSSY", "Australia/Sydney"),
        Entry("Melbourne", "MEL", "YMML", "Australia/Melbourne"),
        Entry("Brisbane", "BNE", "YBBN", "Australia/Brisbane"),
        Entry("Perth", "PER", "YPPH", "Australia/Perth"),
        Entry("Adelaide", "ADL", "YPAD", "Australia/Adelaide"),
        Entry("Auckland", "AKL", "NZAA", "Pacific/Auckland"),
        // --- North America ---
        Entry("New York", "JFK", "KJFK", "America/New_York"),
        Entry("Newark", "EWR", "KEWR", "America/New_York"),
        Entry("Boston", "BOS", "KBOS", "America/New_York"),
        Entry("Washington", "IAD", "KIAD", "America/New_York"),
        Entry("Atlanta", "ATL", "KATL", "America/New_York"),
        Entry("Miami", "MIA", "KMIA", "America/New_York"),
        Entry("Orlando", "MCO", "KMCO", "America/New_York"),
        Entry("Toronto", "YYZ", "CYYZ", "America/Toronto"),
        Entry("Montreal", "YUL", "CYUL", "America/Toronto"),
        Entry("Chicago", "ORD", "KORD", "America/Chicago"),
        Entry("Dallas", "DFW", "KDFW", "America/Chicago"),
        Entry("Houston", "IAH", "KIAH", "America/Chicago"),
        Entry("Mexico City", "MEX", "MMMX", "America/Mexico_City"),
        Entry("Denver", "DEN", "KDEN", "America/Denver"),
        Entry("Los Angeles", "LAX", "KLAX", "America/Los_Angeles"),
        Entry("San Francisco", "SFO", "KSFO", "America/Los_Angeles"),
        Entry("Seattle", "SEA", "KSEA", "America/Los_Angeles"),
        Entry("Vancouver", "YVR", "CYVR", "America/Vancouver"),
        // --- South America ---
        Entry("Sao Paulo", "GRU", "SBGR", "America/Sao_Paulo"),
        Entry("Rio de Janeiro", "GIG", "SBGL", "America/Sao_Paulo"),
        Entry("Buenos Aires", "EZE", "SAEZ", "America/Argentina/Buenos_Aires"),
        Entry("Santiago", "SCL", "SCEL", "America/Santiago"),
        Entry("Bogota", "BOG", "SKBO", "America/Bogota"),
        Entry("Lima", "LIM", "SPJC", "America/Lima")
    )

    /**
     * Full searchable index: the curated cities (named) plus every remaining IANA region zone, labelled with its
     * readable city part (so "Qatar"/"Riyadh"/"Moscow" still find themselves even without an airport). Zones already
     * covered by a curated entry are not repeated. Built once, lazily.
     */
    val ALL: List<Entry> by lazy {
        // A set, because the filter below checks membership once for every platform zone id.
        val curatedZones = CURATED.map { it.zone }.toSet()
        // Curated entries come first so that [byZone]'s first-wins rule and [resolve]'s
        // firstOrNull pick the curated name over a fallback. Fallback zones must contain '/' and
        // skip the SystemV/ and Etc/ families. Their city is the last path segment, e.g.
        // "America/Indiana/Knox" becomes "Knox".
        CURATED + ZoneId.getAvailableZoneIds().asSequence()
            .filter { it !in curatedZones }
            .filter { '/' in it && !it.startsWith("SystemV/") && !it.startsWith("Etc/") }
            .sorted()
            .map { Entry(it.substringAfterLast('/').replace('_', ' '), "", "", it) }
            .toList()
    }

    /** Zone → entry lookup (first entry per zone wins, matching the catalogue's priority). */
    private val byZone: Map<String, Entry> by lazy {
        // A LinkedHashMap keeps the index in [ALL] order.
        val map = LinkedHashMap<String, Entry>()
        for (entry in ALL) {
            // Several curated cities share a zone (Dubai and Abu Dhabi both use Asia/Dubai), so
            // the earliest entry in [CURATED] order becomes that zone's name and label. Reordering
            // the table changes what [cityFor] and [labelFor] return.
            if (!map.containsKey(entry.zone)) map.put(entry.zone, entry)
        }
        map
    }

    /** O(1) entry for a zone id (curated name when present, else the readable fallback); null if not indexed. */
    fun entryFor(zone: String): Entry? = byZone[zone]

    /** O(1) readable city for a zone id (e.g. `Asia/Qatar` → "Doha"); null if unknown. */
    fun cityFor(zone: String): String? = byZone[zone]?.city

    /**
     * Search entries whose haystack (`city iata icao zone`) contains [query] (case-insensitive), ranked so that
     * city-prefix / airport-code hits surface first, then capped at [limit].
     * An empty/blank [query] returns the curated list (capped) so the dropdown is useful before typing.
     */
    fun search(query: String, limit: Int = 60): List<Entry> {
        // The query gets the same normalisation as the haystack (US-locale lowercase, '_' to
        // space), so "new_york" and "New York" both hit "America/New_York". Locale.US keeps case
        // folding independent of the device language.
        val q = query.trim().lowercase(Locale.US).replace('_', ' ')
        // Returns the first [limit] curated entries in table order, not the whole index.
        if (q.isEmpty()) return CURATED.take(limit)
        // This filters and sorts the full index on every call. [rank] is recomputed on each
        // comparison.
        return ALL.asSequence()
            .filter { it.matches(q) }
            .sortedWith(compareBy({ it.rank(q) }, { it.city }))
            .take(limit)
            .toList()
    }

    /**
     * Resolve typed free-text to a concrete IANA zone id, or null when ambiguous/unknown:
     *  1. the text IS already a valid zone id → itself (a plain "Asia/Qatar");
     *  2. an exact display label from the dropdown → its zone;
     *  3. an airport code (IATA or ICAO, case-insensitive) → the first matching entry's zone;
     *  4. a search that finds exactly ONE entry → that zone;
     *  5. otherwise null (the user must pick a suggestion).
     */
    fun resolve(text: String): String? {
        val t = text.trim()
        // Blank input gives null here, unlike [search], which returns the curated list for a blank
        // query.
        if (t.isEmpty()) return null
        // This check runs before the label and code lookups, so any id ZoneId.of accepts is
        // returned as-is, even one that is not indexed. [labelFor] then shows the bare id.
        if (isValidZone(t)) return t
        // The comparison is exact and case-sensitive against [Entry.label], so it only catches
        // text picked from the dropdown. Changing the label format stops previously shown labels
        // from resolving.
        ALL.firstOrNull { it.label == t }?.let { return it.zone }
        val lc = t.lowercase(Locale.US)
        // Fallback entries have empty codes, and [lc] is never empty here, so only curated entries
        // can match at this step.
        ALL.firstOrNull { it.iata.lowercase(Locale.US) == lc || it.icao.lowercase(Locale.US) == lc }
            ?.let { return it.zone }
        // Fallback: only when the query matches exactly ONE entry in the full index. Ambiguous queries return null.
        search(t, limit = 3).let { if (it.size == 1) return it[0].zone }
        return null
    }

    /** True iff [id] is an IANA zone id the platform knows (no throw on garbage). */
    fun isValidZone(id: String): Boolean = runCatching { ZoneId.of(id) }.isSuccess

    /** Display label for a zone id: the indexed entry's label, or the bare id when the zone isn't indexed. */
    fun labelFor(zone: String): String = byZone[zone]?.label ?: zone
}
