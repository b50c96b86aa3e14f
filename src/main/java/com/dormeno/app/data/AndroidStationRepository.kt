/*
 * Serves station, harmonic constituent, speed and yearly factor lookups from a bundled sqlite
 * file, mapping each cursor row into engine types. The companion's open must run first: it
 * refreshes the on-disk copy from assets when the version stamp differs, then opens it read-only.
 * Every query binds its arguments as strings and closes its cursor with use, and close releases
 * the database.
 */
package com.dormeno.app.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.dormeno.engine.Constituent
import com.dormeno.engine.Station
import com.dormeno.engine.StationRepository
import java.io.File

/**
 * Reads the harmonic database from a prebuilt sqlite asset via the platform
 * android.database.sqlite API. Copies the asset to filesDir whenever the bundled
 * version stamp changes and opens the copy read-only.
 * Implements the StationRepository port.
 */
class AndroidStationRepository private constructor(private val db: SQLiteDatabase) : StationRepository {

    /**
     * Only the first matching row is read, and null comes back when no station has that id.
     */
    override fun station(id: String): Station? =
        db.rawQuery(STATION_COLS + " WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) it.toStation() else null }

    override fun constituents(stationId: String): List<Constituent> =
        db.rawQuery("SELECT name,amplitude_m,phase_deg FROM constituents WHERE station_id=?", arrayOf(stationId))
            .use { c -> buildList { while (c.moveToNext()) add(Constituent(c.getString(0), c.getDouble(1), c.getDouble(2))) } }

    override fun speeds(): Map<String, Double> =
        db.rawQuery("SELECT name,speed_deg_per_hour FROM constituent_speeds", null)
            .use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getDouble(1)) } }

    /**
     * Keyed by constituent name, and each pair holds the node factor first and the equilibrium
     * argument in degrees second; an unknown year yields an empty map.
     */
    override fun yearFactors(year: Int): Map<String, Pair<Double, Double>> =
        db.rawQuery(
            "SELECT name,node_factor,equilibrium_deg FROM year_factors WHERE year=?",
            arrayOf(year.toString()),
        ).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getDouble(1) to c.getDouble(2)) } }

    /**
     * The query is wrapped in % on both sides for a substring match, and the limit is bound as a
     * string because rawQuery takes only string arguments.
     */
    override fun searchStations(query: String, limit: Int): List<Station> =
        db.rawQuery(STATION_COLS + " WHERE name LIKE ? LIMIT ?", arrayOf("%$query%", limit.toString()))
            .use { c -> buildList { while (c.moveToNext()) add(c.toStation()) } }

    override fun allStations(): List<Station> =
        db.rawQuery(STATION_COLS, null).use { c -> buildList { while (c.moveToNext()) add(c.toStation()) } }

    fun meta(key: String): String? =
        db.rawQuery("SELECT value FROM meta WHERE key=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }

    fun close() = db.close()

    /**
     * Column indices follow the STATION_COLS order, so this only works on cursors from queries
     * built on STATION_COLS; columns 4, 5, 6 and 8 may be null and are checked first.
     */
    private fun Cursor.toStation() = Station(
        getString(0), getString(1), getDouble(2), getDouble(3),
        if (isNull(4)) null else getString(4),
        if (isNull(5)) null else getString(5),
        if (isNull(6)) null else getDouble(6),
        getString(7),
        if (isNull(8)) null else getString(8),
    )

    companion object {
        private const val ASSET = "harmonics.sqlite"
        // Changing the column order here requires the matching change to the indices in toStation.
        private const val STATION_COLS =
            "SELECT id,name,lat,lon,timezone,datum_name,datum_offset_m,source,source_ref FROM stations"

        /** Copy the bundled asset to filesDir (once per build) and open it. */
        fun open(context: Context): AndroidStationRepository {
            val out = File(context.filesDir, ASSET)
            val stamp = File(context.filesDir, "$ASSET.buildstamp")
            val wanted = context.assets.open("$ASSET.version").use { it.readBytes().decodeToString().trim() }
            // Recopies when the copy is missing, when the stamp file is missing, or when its
            // trimmed text differs from the bundled version, so stamp "3" against wanted "4"
            // triggers a copy.
            if (!out.exists() || stamp.takeIf { it.exists() }?.readText()?.trim() != wanted) {
                context.assets.open(ASSET).use { input -> out.outputStream().use { input.copyTo(it) } }
                // Written only after the copy finishes, so a copy that throws leaves the stamp
                // unchanged.
                stamp.writeText(wanted)
            }
            // Read-only is enough because no method here writes.
            val db = SQLiteDatabase.openDatabase(out.path, null, SQLiteDatabase.OPEN_READONLY)
            return AndroidStationRepository(db)
        }
    }
}
