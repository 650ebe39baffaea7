/*
 * Parses a JSON catalogue of arcade drivers and their ROM chips, then matches archive entries
 * against it. catalogue validates the rows and builds the Records. candidates keeps the records
 * whose identifying chip sets can each be filled by a distinct entry, then ranks them by how many
 * required groups the entries cover. select maps each required group to its own entry through
 * assignment and then adds optional chips from entries that are still unused.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ArcadeRepairPlan {
    data class Chip(
        val name:String,val bytes:Long,val crc:Long,val optional:Boolean,
        val alternate:Boolean,val key:Boolean,val legacy:Long?=null,
    ){
        /**
         * Keys a chip by size and CRC only, so chips with the same content but different names
         * compare equal.
         */
        val identity get()="$bytes:$crc"
        /**
         * The name is ignored: size must be equal and the CRC must equal either the current CRC
         * or, when set, the legacy one.
         */
        fun matches(e:Entry)=
            bytes==e.bytes&&(crc==e.crc||(legacy!=null&&legacy==e.crc))
    }
    data class Entry(val owner:String,val index:Int,val name:String,val bytes:Long,val crc:Long)
    data class Record(
        val driver:String,val parent:String?,val system:String,val chips:List<Chip>,
        val identity:List<Chip>,val runtime:JSONObject?,
    ){
        /**
         * A required chip flagged alternate joins the preceding required chip's group, and any one
         * chip fills a group; required A, B(alternate), C gives [[A,B],[C]].
         */
        val groups get():List<List<Chip>>{
            val out=mutableListOf<MutableList<Chip>>()
            for(chip in chips.filter{!it.optional}){
                if(chip.alternate&&out.isNotEmpty()) out.last().add(chip) else out.add(mutableListOf(chip))
            }
            return out
        }
    }
    data class Selected(val chip:Chip,val entry:Entry)
    data class Diagnosis(val record:Record,val matched:Int,val missing:List<List<Chip>>)

    @Throws(IOException::class,JSONException::class)
    fun catalogue(json:String):List<Record>{
        val root=JSONObject(json)
        val rows=root.getJSONArray("records")
        /**
         * A missing schemaVersion reads as 0 and is rejected, like any value other than 1.
         */
        if(root.optInt("schemaVersion")!=1||rows.length()>10_000)
            throw IOException("街机芯片资料版本或数量无效")
        val seen=HashSet<String>()
        return (0 until rows.length()).map{i->
            val r=rows.getJSONObject(i)
            val driver=r.getString("driver")
            // seen.add returns false on a repeat, so a duplicate driver fails the whole catalogue.
            if(!Regex("[a-zA-Z0-9_-]{1,80}").matches(driver)||!seen.add(driver))
                throw IOException("街机driver身份重复或无效")
            val chips=catalogueChips(r.getJSONArray("chips"))
            if(chips.size>4096)throw IOException("街机芯片数量超过预算")
            // An empty parent, or the literal text "null", becomes null.
            Record(driver,r.optString("parent").takeIf{it.isNotEmpty()&&it!="null"},
                r.getString("system"),chips,
                catalogueChips(r.optJSONArray("identity")),r.optJSONObject("arcade"))
        }
    }
    private fun catalogueChips(rows:JSONArray?):List<Chip>{
        rows?:return emptyList()
        return (0 until rows.length()).map{i->
            val c=rows.getJSONObject(i)
            // Parsed as hex; a negative value such as "-1" parses but is rejected by the range
            // check below.
            val crc=c.getString("crc32").toLongOrNull(16)?:throw IOException("街机芯片CRC无效")
            val bytes=c.getLong("bytes");val name=c.optString("name","identity")
            RommFilePlan.safeName(name)
            // Sizes run from 1 byte to 512 MiB.
            if(bytes !in 1L..512L*1024*1024||crc !in 0L..0xffff_ffffL)
                throw IOException("街机芯片大小/CRC超过预算")
            Chip(name,bytes,crc,c.optBoolean("optional"),c.optBoolean("alternate"),
                c.optBoolean("key"),c.optString("legacyCRC32","").takeIf{it.isNotBlank()&&it!="null"}?.toLongOrNull(16))
        }
    }
    @Throws(IOException::class)
    fun candidates(records:List<Record>,child:List<Entry>):List<Diagnosis>{
        val byDriver=records.associateBy{it.driver}
        return records.mapNotNull{r->
            val sets=if(r.groups.isEmpty()) null
                else if(r.identity.isNotEmpty()) r.identity.map{listOf(it)}
                else r.parent?.let{byDriver[it]}?.let{p->
                    val parentIds=p.chips.map{it.identity}.toSet()
                    r.groups.filter{g->g.none{parentIds.contains(it.identity)}}
                }
            val assigned=sets?.takeIf{it.isNotEmpty()}?.let{
                // Key chips must come from the first entry's owner, or from an empty owner when
                // there are no entries.
                assignment(it,child,child.firstOrNull()?.owner.orEmpty())!=null
            }==true
            // Ignores key ownership and slot sharing; it only asks whether some entry matches the
            // group.
            val missing=r.groups.filter{group->child.none{e->group.any{it.matches(e)}}}
            Diagnosis(r,r.groups.size-missing.size,missing).takeIf{assigned}
        }.let{rows->val max=rows.maxOfOrNull{it.matched};rows.filter{it.matched==max}}
    }
    @Throws(IOException::class)
    fun assignment(groups:List<List<Chip>>,entries:List<Entry>,child:String):List<Selected>?{
        // Entries with the same owner and index count once, so one slot cannot fill two groups.
        val distinct=entries.distinctBy{it.owner to it.index}
        val options=groups.map{group->
            distinct.indices.filter{index->group.any{it.matches(distinct[index])&&(!it.key||distinct[index].owner==child)}}
        }
        val assigned=HashMap<Int,Int>()
        // Augmenting-path matching: each group claims its own entry slot, moving earlier claims where possible.
        fun place(group:Int,seen:HashSet<Int>):Boolean{
            for(slot in options[group]){
                if(!seen.add(slot))continue
                val previous=assigned[slot]
                if(previous==null||place(previous,seen)){assigned[slot]=group;return true}
            }
            return false
        }
        // Each group gets a fresh visited set.
        if(!groups.indices.all{place(it,hashSetOf<Int>())})return null
        val selected=arrayOfNulls<Selected>(groups.size)
        for((slot,group) in assigned){
            val entry=distinct[slot]
            // Uses the same key rule as options, so some chip in the group always matches here.
            selected[group]=Selected(groups[group].first{it.matches(entry)&&(!it.key||entry.owner==child)},entry)
        }
        return selected.map{it?:throw IOException("街机芯片插槽分配不完整")}
    }
    @Throws(IOException::class)
    fun select(record:Record,child:String,entries:List<Entry>):List<Selected>{
        // A child entry whose file name matches a key chip's (case-insensitive, after the last
        // slash) but whose size/CRC differs fails immediately.
        record.chips.filter{it.key}.forEach{c->
            entries.firstOrNull{
                it.owner==child&&it.name.substringAfterLast('/').equals(c.name.substringAfterLast('/'),true)&&!c.matches(it)
            }?.let{throw IOException("ROM内 ${c.name} 与driver ${record.driver} 的CRC/大小不符")}
        }
        val primary=assignment(record.groups,entries,child)?:throw IOException(
            "${record.driver} 缺少必需芯片或独立物理插槽："+record.groups.filter{g->entries.none{e->g.any{(!it.key||e.owner==child)&&it.matches(e)}}}.take(8).joinToString{it.joinToString(" / "){c->"${c.name} (${c.bytes} / %08x)".format(Locale.ROOT,c.crc)}})
        val used=primary.map{it.entry.owner to it.entry.index}.toHashSet()
        // Optional alternate chips are never selected. Each claim joins used, so two optional
        // chips cannot share an entry.
        val optional=record.chips.filter{it.optional&&!it.alternate}.mapNotNull{c->
            entries.firstOrNull{e->e.owner==child&&(e.owner to e.index) !in used&&c.matches(e)}?.also{used.add(it.owner to it.index)}?.let{Selected(c,it)}
        }
        // Required selections come first in group order, followed by the optional ones.
        return primary+optional
    }
}
