/*
 * Turns a single-session CD image in CHD version 5 form into one raw 2352-byte BIN file per track
 * plus cue-sheet text. It checks hunk CRCs, the raw-data SHA-1, and the overall SHA-1 over the
 * data and checksummed metadata. A Session is built from an explicit pool of candidate files. It
 * reads every header up front and validates each parent chain. Decoding a child first writes each
 * ancestor into a private full-size cache file, so parent hunk references become plain reads. Each
 * source's identity and 124-byte header are rechecked between stages, and long loops call the
 * caller's checkpoint.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.zip.DataFormatException
import java.util.zip.Inflater

// 单session CHDv5，把CD轨道还原为BIN/CUE；Deflate使用纯Java，raw LZMA由构造参数注入
class OpticalChd(private val lzma: (ByteArray,Int) -> ByteArray = {_,_->throw IOException("CHD LZMA解码器未注入")}) {
    // Each call yields a fresh session with its own cache accounting; the session must be closed
    // to delete the parent cache files it created.
    fun session(candidates:List<File>,directory:File,checkpoint:()->Unit={}) = Session(candidates,directory,checkpoint)
    // Inner so it can call the outer instance's header, map, hunk and decode functions, which in
    // turn use the injected LZMA decoder.
    inner class Session(
        candidates:List<File>,private val directory:File,private val checkpoint: () -> Unit,
    ):AutoCloseable{
        // The pool must hold 1 to 32 files. Each file is opened once, its header parsed and its
        // identity captured, then stable() confirms the file did not change during that read.
        // These snapshots are what requireInitial compares against later.
        private val sources=
            if(candidates.size !in 1..32)throw IOException("CHD显式候选池必须是1–32份")
            else candidates.map{file->checkpoint();Reader(file).use{Source(file,header(it),it.identity)
            .also{source->it.stable()}}}
        // Bytes of parent content materialized so far in this session; raw caps the sum at 4 GiB.
        private var total=0L
        // Parent caches keyed by canonical path, so a parent shared by several children, or
        // requested twice, is decoded once per session.
        private val cached=HashMap<String,Parent>()
        // Cache files created by raw; close deletes them, including any left by a failed decode.
        private val owned=ArrayList<File>()
        // Validates every candidate's chain at construction, so a missing, ambiguous, cyclic or
        // over-deep parent fails before any decoding starts.
        init{sources.forEach{validateChain(it,HashSet(),0)}}

        private fun requireInitial(source:Source,reader:Reader){
            // The reopened file must have the same identity and a byte-identical 124-byte header
            // as the construction snapshot; identity is checked again after the header read.
            if(reader.identity!=source.identity||
                !reader.bytes(124,0L).contentEquals(source.header.fingerprint))
                throw IOException("CHD源身份或header在候选计划后变化")
            reader.stable()
        }
        fun validateStable(){
            // Rechecks every candidate, not only the decoded one, so a change to any pool member
            // during decoding is detected.
            sources.forEach{checkpoint();Reader(it.file).use{reader->requireInitial(it,reader)}}
        }
        private fun parent(source:Source):Source?{
            // An all-zero parent SHA-1 marks a standalone CHD.
            if(source.header.parent.all{it==0.toByte()})return null
            // A parent is a pool file with a different identity whose overall SHA-1 equals this
            // header's parent SHA-1; excluding the same identity keeps a file from matching
            // itself.
            val matches=sources.filter{
                it.identity!=source.identity&&
                    it.header.overall.contentEquals(source.header.parent)}
            // No match raises a distinct exception type carrying the wanted SHA-1 as lowercase
            // hex.
            if(matches.isEmpty())throw OpticalChdParentMissing(
                source.header.parent.joinToString(""){"%02x".format(it)})
            return matches.singleOrNull()
                ?: throw IOException("CHD整体SHA1匹配多个父盘，拒绝歧义")
        }
        private fun validateChain(
            source:Source,path:MutableSet<String>,depth:Int,
        ){
            // path holds canonical paths only on the current descent, so meeting one again means a
            // cycle.
            val key=source.file.canonicalPath
            if(!path.add(key))throw IOException("CHD父链循环")
            // For a standalone source the key is removed and validation ends here.
            val next=parent(source)?:run{path.remove(key);null}?:return
            // At most eight parent links are allowed: a file reached at depth 8 that still names a
            // parent fails.
            if(depth>=8)throw IOException("CHD父链超过8层")
            // Each parent needs nonzero raw and overall SHA-1s because raw later verifies the
            // materialized parent against both.
            if(next.header.sha.all{it==0.toByte()}||
                next.header.overall.all{it==0.toByte()})
                throw IOException("CHD父盘缺少可验证的raw/整体SHA1")
            validateChain(next,path,depth+1)
            path.remove(key)
        }
        fun roots():Set<File>{
            // A root is a candidate that no candidate uses as its parent; e.g. pool {A, B} where
            // B's parent is A gives {B}.
            val dependencies=sources.mapNotNull{parent(it)?.file?.canonicalFile}.toSet()
            return sources.map{it.file}.filterNot{it.canonicalFile in dependencies}.toSet()
        }
        internal fun dependencyFiles(source:File):Set<File>{
            val selected=sources.singleOrNull{it.file.canonicalFile==source.canonicalFile}
                ?: throw IOException("CHD不在显式候选池")
            // Walks upward, nearest parent first; the insertion-ordered set keeps that order, and
            // the validated chain guarantees the loop ends.
            val result=LinkedHashSet<File>();var current=parent(selected)
            while(current!=null){result+=current.file;current=parent(current)}
            return result
        }
        private fun raw(source:Source):Parent{
            // Materializes the source's whole hunk stream into a private .raw file, doing its
            // parent first through recursion, verifies it and caches the result.
            val key=source.file.canonicalPath;cached[key]?.let{return it}
            val parent=parent(source)?.let(::raw);val header=source.header
            // The cache holds whole hunks, so its size is count*hunk, which can exceed
            // header.logical when the last hunk is partial. Keeping full hunks puts every hunk at
            // index*hunk, where a child's parent reads expect it.
            val logical=header.count.toLong()*header.hunk
            // Written as a subtraction from the budget so it cannot overflow; e.g. with 3 GiB
            // already used, a 1.5 GiB parent is refused.
            if(logical>4L*1024*1024*1024-total)
                throw IOException("CHD父内容缓存累计超过4 GiB预算")
            total+=logical;RommPreparationBudget.reserve(logical)
            if(!directory.isDirectory&&!directory.mkdirs())
                throw IOException("无法创建CHD父内容私有目录")
            // A random name plus createNewFile means an existing file is never reused or
            // overwritten.
            val file=File(directory,"${UUID.randomUUID()}.raw")
            if(!file.createNewFile())throw IOException("CHD父缓存目标已存在")
            // Registered before writing so close removes it even if this decode fails.
            owned+=file
            Reader(source.file).use{reader->
                requireInitial(source,reader)
                val map=map(reader,header,checkpoint)
                val digest=MessageDigest.getInstance("SHA-1")
                // Opened only when this source has a parent, whose cache the recursive raw call
                // above produced.
                val parentReader=parent?.let{Reader(it.file)}
                try{
                    FileOutputStream(file).use{output->
                        for(index in 0 until header.count){
                            checkpoint()
                            val data=hunk(reader,header,map,index,parent?.header,
                                parentReader,checkpoint)
                            // Only bytes up to header.logical enter the SHA-1; e.g. logical 50000
                            // with hunk 19584 hashes 19584, 19584 and 10832 bytes for hunks 0..2,
                            // while all three are written in full.
                            val visible=minOf(header.hunk.toLong(),
                                header.logical-index.toLong()*header.hunk).toInt()
                            digest.update(data,0,visible)
                            output.write(data)
                        }
                        // Flushes the cache to the device before it is verified and recorded.
                        output.fd.sync()
                    }
                    val raw=digest.digest()
                    // Passing true requires a parent to match both its raw and overall SHA-1,
                    // since the child's data is rebuilt from it.
                    hashes(reader,header,raw,true,checkpoint)
                    // Neither file may have changed during the pass before the cache is recorded.
                    reader.stable();parentReader?.stable();checkpoint()
                }finally{parentReader?.close()}
            }
            return Parent(file,header).also{cached[key]=it}
        }
        // Returns the materialized parent of a pool member, or null for a standalone CHD.
        private fun inherited(source:File):Parent?{
            val selected=sources.singleOrNull{it.file.canonicalFile==source.canonicalFile}
                ?: throw IOException("CHD不在显式候选池")
            return parent(selected)?.let(::raw)
        }
        // Decodes one pool member into track files under output, using its materialized parent if
        // it has one.
        fun decode(source:File,output:File):OpticalPackageWriter.Disc{
            val selected=sources.singleOrNull{it.file.canonicalFile==source.canonicalFile}
                ?: throw IOException("CHD不在显式候选池")
            Reader(source).use{requireInitial(selected,it)}
            // The header is compared before and after this step, which may decode whole ancestors,
            // so a change during it is caught before track decoding begins.
            val parent=inherited(source)
            Reader(source).use{requireInitial(selected,it)}
            return decodeWithParent(source,output,checkpoint,parent,selected.header,
                selected.identity).also{
                    // After decoding, the whole pool is rechecked; on failure the track files just
                    // written are deleted before rethrowing.
                    try{validateStable()}
                    catch(error:Exception){it.members.forEach{slice->slice.file.delete()};throw error}
                }
        }
        // Deletes only parent caches; track files returned by decode stay with the caller.
        override fun close(){owned.forEach(File::delete)}
    }
    // A materialized parent: its cache file and the header it was decoded from.
    private data class Parent(val file:File,val header:Header)
    // Construction-time snapshot of a candidate: file, parsed header and identity.
    private data class Source(val file:File,val header:Header,val identity:String)

    // roots never materializes parents, so the directory given here is never created or written.
    fun roots(candidates:List<File>):Set<File> =
        session(candidates,File("unused-parent-cache")).use{it.roots()}
    // With a single candidate, parent() can never find a match, so a CHD that names a parent fails
    // with the missing-parent exception; only standalone CHDs decode this way.
    fun decode(source:File,directory:File,checkpoint:()->Unit):OpticalPackageWriter.Disc{
        session(listOf(source),File(directory,"parent-cache"),checkpoint)
            .use{return it.decode(source,directory)}}
    // Writes one trackNN.bin per track from the hunk stream, collects subchannel data, verifies
    // the SHA-1s and builds the cue text.
    private fun decodeWithParent(source:File,directory:File,
                                 checkpoint:()->Unit,inherited:Parent?,
                                 expected:Header,expectedIdentity:String
    ):OpticalPackageWriter.Disc{
        checkpoint();if(!directory.isDirectory&&!directory.mkdirs())
            throw IOException("无法创建 CHD 私有准备目录")
        Reader(source).use{reader->
            if(reader.identity!=expectedIdentity||
                !reader.bytes(124,0L).contentEquals(expected.fingerprint))
                throw IOException("CHD源身份或header在解码前变化")
            // Re-parsed from a file whose header was just shown identical to the snapshot.
            val header=header(reader);val tracks=tracks(reader,header)
            val map=map(reader,header,checkpoint)
            // Reserves the total BIN size up front, 2352 bytes for each track frame.
            RommPreparationBudget.reserve(tracks.sumOf{it.frames*2352L})
            val subchannel=OpticalSubchannel()
            val parentReader=inherited?.let{Reader(it.file)}
            // Flips only after the cue is built; until then the finally block deletes every
            // partial track file.
            var finished=false
            val outputs=ArrayList<java.io.FileOutputStream>();val files=ArrayList<File>()
            try{
                tracks.forEach{
                    checkpoint()
                    val file=File(directory,"track%02d.bin".format(Locale.ROOT,it.number))
                    // An existing trackNN.bin in the directory makes decoding fail rather than be
                    // overwritten.
                    if(!file.createNewFile())throw IOException("不能覆盖 CHD 准备目录内已有轨道")
                    files+=file;outputs+=java.io.FileOutputStream(file)}
                val logicalOutput=MessageDigest.getInstance("SHA-1")
                // skippedFrames sums the frames of finished tracks plus their pregaps missing from
                // the image and their postgaps, turning an image frame into an absolute disc
                // address; logicalFrame indexes the current track.
                var skippedFrames=0L;var logicalFrame=0
                repeat(header.count){hunkIndex->
                    checkpoint()
                    val hunk=hunk(reader,header,map,hunkIndex,inherited?.header,
                        parentReader,checkpoint)
                    // Hashes only logical bytes, as raw does.
                    logicalOutput.update(hunk,0,
                        minOf(header.hunk.toLong(),
                            header.logical-hunkIndex.toLong()*header.hunk).toInt())
                    // Each 2448-byte frame is 2352 sector bytes then 96 subchannel bytes; e.g. a
                    // 19584-byte hunk holds 8 frames.
                    val frames=header.hunk/2448
                    repeat(frames){frameInHunk->
                        val frame=header.hunk/2448*hunkIndex+frameInHunk
                        // Moves past tracks ending at or before this frame. Starts are 4-frame
                        // aligned, so a 1001-frame track at 0 puts the next at 1004, and frames
                        // 1001..1003 belong to no track.
                        while(logicalFrame<tracks.size &&
                            frame>=tracks[logicalFrame].start+tracks[logicalFrame].frames){
                            val previous=tracks[logicalFrame];skippedFrames+=previous.frames+
                                (if(previous.stored)0 else previous.pregap)+previous.postgap
                            logicalFrame++
                        }
                        // return@repeat ends only the current frame; frames after the last track
                        // or in an alignment gap are dropped.
                        if(logicalFrame==tracks.size)return@repeat
                        val track=tracks[logicalFrame];if(frame<track.start)return@repeat
                        // e.g. a second track after a gapless 1000-frame first track, with a
                        // 150-frame pregap missing from the image: skippedFrames is 1000, so its
                        // first frame gets address 0+1000+150 = 1150.
                        val start=frameInHunk*2448;val physicalStart=frame-track.start;val lba=physicalStart+skippedFrames+if(track.stored)0 else track.pregap
                        // Inside a stored pregap the pregap's own subchannel layout applies.
                        val frameSub=if(track.stored && physicalStart<track.pregap)
                            track.pregapSub else track.sub
                        subchannel.frame(hunk,start+2352,frameSub,lba)
                        // Audio swaps the bytes of each 16-bit pair between CHD and BIN byte
                        // order; data sectors are copied as they are.
                        if(track.mode=="AUDIO"){val raw=ByteArray(2352)
                            for(i in 0 until 2352 step 2){raw[i]=hunk[start+i+1];raw[i+1]=hunk[start+i]}
                            outputs[logicalFrame].write(raw)
                        }else outputs[logicalFrame].write(hunk,start,2352)
                    }
                }
                val expectedLogicalSha=logicalOutput.digest()
                // Metadata hashing is optional here: a zero raw SHA-1 skips that check, and a zero
                // overall SHA-1 skips the metadata walk.
                hashes(reader,header,expectedLogicalSha,false,checkpoint)
                reader.stable();parentReader?.stable();checkpoint()
                // Syncs and closes before returning; clearing the list keeps the finally block
                // from closing them again.
                outputs.forEach{it.fd.sync();it.close()};outputs.clear()
                // A pregap missing from the image becomes a PREGAP line with INDEX 01 at file
                // start; a stored one gets INDEX 00 at the start and INDEX 01 after msf(pregap).
                val tocLines=ArrayList<String>();tracks.forEachIndexed{i,track->tocLines+="FILE \"${files[i].name}\" BINARY"
                    tocLines+="  TRACK %02d %s".format(Locale.ROOT,track.number,track.mode)
                    if(track.pregap>0&&!track.stored){tocLines+="    PREGAP ${OpticalDescriptor.msf(track.pregap.toLong())}"
                        tocLines+="    INDEX 01 00:00:00"}
                    else if(track.pregap>0){tocLines+="    INDEX 00 00:00:00"
                        tocLines+="    INDEX 01 ${OpticalDescriptor.msf(track.pregap.toLong())}"}
                    else tocLines+="    INDEX 01 00:00:00";if(track.postgap>0)tocLines+="    POSTGAP ${OpticalDescriptor.msf(track.postgap.toLong())}"}
                val toc=tocLines.joinToString("\n")+"\n"
                finished=true;return OpticalPackageWriter.Disc(toc,files.map{
                    OpticalPackageWriter.Slice(it)},subchannel.sbi())
            }
            finally{parentReader?.close();outputs.forEach{try{it.close()}catch(ignored:IOException){}}
                if(!finished)files.forEach{it.delete()}}
        }
    }
    private fun hunk(
        reader:Reader,header:Header,map:Map,hunk:Int,parentHeader:Header?,
        parentReader:Reader?,checkpoint:()->Unit,
    ):ByteArray{
        // slot is the terminal hunk after self-references are followed, so type, offset, length
        // and CRC all come from that hunk.
        checkpoint();val slot=map.terminals[hunk];val type=map.types[slot].toInt()
        // Types 0..3 select one of the header's four codec slots; a compressed length is capped at
        // the hunk size plus 1024.
        val data=if(type<=3){val length=map.lengths[slot];
            if(length<=0||length>header.hunk+1024||header.codecs[type]==0)
                throw IOException("CHD压缩块长度或codec无效")
            decompress(reader.bytes(length,map.offsets[slot]),header.codecs[type],header.hunk,checkpoint)
        }else if(type==4)reader.bytes(header.hunk,map.offsets[slot])
        else if(type==6&&parentReader!=null&&parentHeader!=null){
            if(!header.compressed&&header.hunk!=parentHeader.hunk)
                throw IOException("无压缩差分CHD父子hunk大小必须相同")
            val offset=if(header.compressed)map.offsets[slot]*2448
            else slot.toLong()*header.hunk
            parentReader.bytes(header.hunk,offset)}
        else if(type==6&&!header.compressed&&header.parent.all{it==0.toByte()})ByteArray(header.hunk)
        else throw IOException("CHD引用了缺失父盘数据")
        // CRC-16 seeded with 65535 covers decoded and stored hunks of compressed CHDs; parent
        // reads and uncompressed CHDs are not CRC-checked.
        if(header.compressed&&type in 0..4 && OpticalSubchannel.crc16(data,0,data.size,65535)!=map.crcs[slot])
            throw IOException("CHD hunk CRC校验失败");return data}
    // Checks raw against the raw SHA-1, then recomputes the overall SHA-1 as SHA-1 of raw followed
    // by one 24-byte record (tag plus digest) per checksummed metadata item.
    private fun hashes(reader:Reader,header:Header,raw:ByteArray,
                       requireMetadataHash:Boolean,checkpoint:()->Unit){
        if(requireMetadataHash&&(header.sha.all{it==0.toByte()}||
                header.overall.all{it==0.toByte()}))
            throw IOException("CHD父盘缺少raw/整体SHA1")
        if(header.sha.any{it!=0.toByte()}&&!raw.contentEquals(header.sha))
            throw IOException("CHD原始数据SHA1校验失败")
        if(!requireMetadataHash&&header.overall.all{it==0.toByte()})return
        val hashes=ArrayList<ByteArray>();var metadata=header.metadata
        val seen=HashSet<Long>();var hashBytes=0L
        while(metadata!=0L){checkpoint();if(!seen.add(metadata)||seen.size>1000)throw IOException("CHD元数据链循环或过长")
            // Metadata item: tag in bytes 0..3, flags in 4, 24-bit data length in 5..7, next item
            // offset in 8..15, with zero ending the chain.
            val item=reader.bytes(16,metadata);val length=be(item,5,3).toInt()
            // Subtractions against the file size keep the bound checks from overflowing.
            if(length>1048576||metadata>reader.size-16||
                length.toLong()>reader.size-metadata-16)
                throw IOException("CHD元数据超限或截断")
            if(length.toLong()>16L*1024*1024-hashBytes)
                throw IOException("CHD整体校验元数据累计超过16 MiB")
            hashBytes+=length.toLong()
            // Flag bit 0 marks items included in the overall hash; their data is read in 64 KiB
            // pieces.
            if(item[4].toInt() and 1!=0){val digest=MessageDigest.getInstance("SHA-1")
                var offset=0
                while(offset<length){checkpoint();val size=minOf(65536,length-offset)
                    digest.update(reader.bytes(size,metadata+16+offset));offset+=size}
                hashes+=item.copyOfRange(0,4)+digest.digest()}
            metadata=be(item,8,8)}
        // Records sort by their 20-byte digest as unsigned bytes, ties broken on tag bytes from
        // last to first, so the result does not depend on chain order.
        hashes.sortWith{left,right->
            for(index in 4 until 24){val result=(left[index].toInt() and 0xff)-
                (right[index].toInt() and 0xff);if(result!=0)return@sortWith result}
            for(index in 3 downTo 0){val result=(left[index].toInt() and 0xff)-
                (right[index].toInt() and 0xff);if(result!=0)return@sortWith result}
            left.size-right.size}
        val digest=MessageDigest.getInstance("SHA-1");digest.update(raw)
        hashes.forEach(digest::update)
        if(!digest.digest().contentEquals(header.overall))throw IOException("CHD整体SHA1/元数据校验失败")
    }
    // Accepts only a 124-byte version 5 header with 2448-byte units.
    private fun header(reader:Reader):Header{val item=reader.bytes(124,0L)
        if(String(item.copyOfRange(0,8),Charsets.US_ASCII)!="MComprHD"||
            be(item,8,4)!=124L||be(item,12,4)!=5L)throw IOException("只支持CHDv5 CD镜像")
        val codecs=IntArray(4){be(item,16+it*4,4).toInt()}
        // Offsets: codecs 16..31, logical size 32, map 40, metadata 48, hunk size 56, unit size
        // 60, then raw, overall and parent SHA-1s at 64, 84 and 104.
        val logical=be(item,32,8);val hunk=be(item,56,4)
        if(logical !in 1L..2147483648L ||
            hunk !in 1L..1048576L ||hunk%2448!=0L||
            be(item,60,4)!=2448L)throw IOException("CHD CD帧布局或预算无效")
        // Zero marks an unused codec slot; used slots must be one of the three CD codecs.
        if(codecs.any{it!=0&&it !in setOf(tag("cdzl"),tag("cdlz"),tag("cdfl"))})
            throw IOException("CHD codec不受支持；支持cdzl/cdlz/cdfl")
        return Header(codecs,logical,be(item,40,8),be(item,48,8),hunk.toInt(),
            item.copyOfRange(64,84),item.copyOfRange(84,104),item.copyOfRange(104,124),
            item)}
    // Collects CHTR and CHT2 track text in chain order and lays the tracks out in image frames.
    private fun tracks(reader:Reader,h:Header):List<Track>{var offset=h.metadata;val seen=HashSet<Long>()
        val entries=ArrayList<Pair<Int,String>>();var metadataBytes=0L
        while(offset!=0L){if(!seen.add(offset)||seen.size>1000)throw IOException("CHD 元数据链循环或过长");val item=reader.bytes(16,offset)
            val itemTag=be(item,0,4).toInt();val length=be(item,5,3).toInt()
            // An item tagged CHGD, CHGT or CHSE rejects the whole image.
            if(length>1048576||offset>reader.size-16||length.toLong()>reader.size-offset-16||
                itemTag in setOf(tag("CHGD"),tag("CHGT"),tag("CHSE")))
                throw IOException("CHD 不是单session CD或元数据过大")
            if(itemTag in setOf(tag("CHTR"),tag("CHT2"))){
                metadataBytes+=length
                if(length>65536||metadataBytes>1048576||entries.size>=99)throw
                    IOException("CHD轨道元数据超过条目或累计预算")
                // Text ends at the first zero byte.
                val raw=reader.bytes(length,offset+16);entries+=itemTag to
                    String(raw.takeWhile{it!=0.toByte()}.toByteArray())}
            offset=be(item,8,8)};if(entries.size !in 1..99)throw IOException("CHD 没有1–99条明确轨道")
        var next=0;var frames=0L;var sourceFrame=0;val result=ArrayList<Track>()
        // Tokens are KEY:VALUE pairs split on spaces; tokens without ':' are ignored, and a
        // repeated key makes the map smaller than the token count.
        entries.forEach{(kind,information)->val fields=information.split(' ').filter{token->':' in token}
            .associate{token->token.substringBefore(':') to token.substringAfter(':')}
            if(fields.size!=information.split(' ').count{':' in it})throw IOException("CHD 轨道字段重复")
            // A missing FRAMES becomes 0 and fails the range check below.
            val number=fields["TRACK"]?.toIntOrNull();val count=fields["FRAMES"]?.toIntOrNull()?:0
            val mode=when(fields["TYPE"]){"MODE1_RAW","MODE1/2352"->"MODE1/2352";
                "MODE2_RAW","MODE2/2352"->"MODE2/2352";"AUDIO"->"AUDIO";else->throw IOException("CHD 需要原始2352字节轨道")}
            val subMode=fields["SUBTYPE"]?: throw IOException(
                "CHD 缺少子通道布局")
            // Tracks must be numbered 1, 2, 3 and so on in chain order.
            if(number!=next+1||count !in 1..877240||
                subMode !in setOf("NONE","RW","RW_RAW"))
                throw IOException("CHD 轨道编号、帧数或子通道无效")
            // Only CHT2 carries gap fields; CHTR tracks get none.
            val padding=kind==tag("CHT2")
            val pregap:Int;val pregapType:String;val pregapSubMode:String;val postgap:Int
            if(padding){
                pregap=fields["PREGAP"]?.toIntOrNull()?:-1
                pregapType=fields["PGTYPE"]?: throw IOException(
                    "CHD 缺少pregap布局")
                pregapSubMode=fields["PGSUB"]?: throw IOException(
                    "CHD 缺少pregap子通道")
                postgap=fields["POSTGAP"]?.toIntOrNull()?:-1
                if(pregap !in 0..16777216||
                    postgap !in 0..16777216||
                    pregapSubMode !in setOf("NONE","RW","RW_RAW"))
                    throw IOException("CHD pregap/postgap无效")
            }else{pregap=0;pregapType=""
                pregapSubMode="NONE";postgap=0}
            // A pregap is stored only for CHT2 with a positive PREGAP whose PGTYPE starts with
            // 'V'; those frames count within FRAMES, so FRAMES must exceed it.
            val stored=padding&&pregap>0&&pregapType.startsWith('V')
            if(stored&&count<=pregap)throw IOException("CHD stored pregap超过轨道")
            // CHD轨道在镜像内按4帧对齐
            result+=Track(next+1,mode,subMode,pregapSubMode,count,pregap,stored,postgap,sourceFrame);sourceFrame+=(count+3)/4*4
            frames+=count.toLong();next+=1
            // The laid-out frames must fit the image, and the BIN total may not pass 1 GiB.
            if(sourceFrame>h.logical/2448||frames*2352>1073741824L)
                throw IOException("CHD 轨道长度超过镜像或单碟预算")}
        return result}
    // Identity is taken before opening and compared after; the handle is closed if
    // PrivateMediaFile.regular rejects the file or the identity moved.
    private class Reader(val file:File):AutoCloseable{val identity=OpticalChd.identity(file)
        val handle=RandomAccessFile(file,"r");val size=file.length()
        init{try{if(!PrivateMediaFile.regular(file)||
            identity!=OpticalChd.identity(file))throw IOException(
            "CHD源不是安全且稳定的普通文件")}catch(error:Exception){handle.close();throw error}}
        /**
         * Bounds use the size taken at open; e.g. size 100 allows bytes(16,84) but rejects
         * bytes(16,85).
         */
        fun bytes(count:Int,at:Long):ByteArray{if(count<0||at<0||at>size||
            count>size-at)throw IOException("CHD 数据越界或截断")
            return ByteArray(count).also{handle.seek(at);handle.readFully(it)}}
        fun stable(){if(identity!=OpticalChd.identity(file))throw IOException(
            "CHD源件在解码期间发生变化")}
        override fun close(){handle.close()}}
    // Reads most significant bit first; bits past the end read as zero, so the map CRC and the
    // final bit-position check catch overruns.
    private class Bits(val bytes:ByteArray){var bit=0;fun read(count:Int):Long{
        if(count<0||count>48)throw IOException("CHD 映射位宽无效");var result=0L
        repeat(count){val value=if(bit/8<bytes.size)bytes[bit/8].toInt() and 0xff ushr
            (7-bit%8)and 1 else 0;result=(result shl 1)or value.toLong();bit++}
        // peek returns the next bits and restores the position.
        return result};fun peek(count:Int):Int{val start=bit;return read(count).toInt().also{bit=start}}}
    // terminals maps each hunk to the hunk whose data it resolves to after self-references.
    private class Map(val count:Int){val terminals=IntArray(count);val types=ByteArray(count)
        val lengths=IntArray(count);val offsets=LongArray(count)
        val crcs=IntArray(count)}
    private fun map(reader:Reader,h:Header,checkpoint:()->Unit):Map{val result=Map(h.count);if(h.count>1048576)throw IOException("CHD 映射超过预算")
        // Uncompressed map: 4-byte entries in hunk units, 0 meaning no stored data (type 6); e.g.
        // entry 3 with hunk 19584 is byte 58752.
        if(!h.compressed){val raw=reader.bytes(h.count*4,h.map);repeat(h.count){if(it%4096==0)checkpoint();val v=be(raw,it*4,4)
            result.types[it]=(if(v==0L)6 else 4).toByte();result.offsets[it]=v*h.hunk
            result.lengths[it]=h.hunk;result.terminals[it]=it}
            return result}
        // Map header: packed length, first block offset in bytes 4..9, map CRC in 10..11, and bit
        // widths for lengths, self and parent references in 12, 13 and 14.
        val header=reader.bytes(16,h.map);val mapLength=be(header,0,4).toInt()
        if(mapLength !in 1..minOf(h.count*32+1024,16_777_216) ||header[12].toInt() and 255 > 24 ||
            header[13].toInt() and 255 > 32 ||header[14].toInt() and 255 > 48)
            throw IOException("CHD 压缩映射预算或位宽无效")
        val bits=Bits(reader.bytes(mapLength,h.map+16));val tree=huffman(bits)
        // Symbol 7 repeats the last type for this hunk and the next n+2, symbol 8 for the next
        // 16*a+b+18; e.g. 7 then 1 gives four hunks of one type.
        var repeatCount=0;var last=0;repeat(h.count){if(it%4096==0)checkpoint()
            val t=if(repeatCount>0)last.also{repeatCount--}
                else when(val symbol=mapDecode(tree,bits)){7->{repeatCount=mapDecode(tree,bits)+2;last}
                    8->{val v=(mapDecode(tree,bits) shl 4)+18+(mapDecode(tree,bits));repeatCount=v;last}
                    else->symbol.also{last=it}}
            result.types[it]=t.toByte()}
        if(repeatCount!=0)throw IOException("CHD 映射RLE超过块数")
        // Blocks of types 0..4 lie back to back from the start offset, so each offset is the
        // running sum of earlier lengths.
        var previous=be(header,4,6);var lastSelf=0L;var lastParent=0L;val entries=ByteArrayOutputStream(h.count*12)
        repeat(h.count){if(it%4096==0)checkpoint();var type=result.types[it].toInt()
            var length=0;var offset=0L;var crc=0
            when(type){in 0..3->{length=bits.read(header[12].toInt() and 255).toInt();crc=bits.read(16).toInt();offset=previous;previous+=length}
                4->{length=h.hunk;crc=bits.read(16).toInt();offset=previous;previous+=h.hunk}
                5->{offset=bits.read(header[13].toInt() and 255);lastSelf=offset}
                6->{offset=bits.read(header[14].toInt() and 255);lastParent=offset}
                // 9 and 10 repeat the last self reference or the one after it; 11 points at this
                // hunk's own parent position in units, 12 repeats the last parent position and 13
                // advances it by one hunk.
                9,10->{if(type==10)lastSelf+=1;type=5;offset=lastSelf}
                11,12,13->{when(type){11->lastParent=it.toLong()*h.hunk/2448;13->lastParent+=h.hunk/2448};type=6;offset=lastParent}
                else->throw IOException("CHD 映射类型无效")}
            result.types[it]=type.toByte();result.offsets[it]=offset;result.lengths[it]=length;result.crcs[it]=crc
            // Each entry is packed as 12 bytes (type, 3-byte length, 6-byte offset, 2-byte CRC);
            // their CRC-16 must equal the header's map CRC.
            entries.write(type);putBE(entries,length.toLong(),3);putBE(entries,offset,6);putBE(entries,crc.toLong(),2)}
        val packed=entries.toByteArray()
        if(bits.bit>bits.bytes.size*8||OpticalSubchannel.crc16(packed,0,packed.size,65535)!=be(header,10,2).toInt())throw IOException("CHD 映射CRC错误")
        // Self references must point to an earlier hunk, whose terminal is already resolved, so
        // one lookup follows a whole chain.
        repeat(h.count){if(it%4096==0)checkpoint();if(result.types[it].toInt()==5){val ref=result.offsets[it];if(ref<0||ref>=it)throw IOException("CHD自引用映射无效");result.terminals[it]=result.terminals[ref.toInt()]}else result.terminals[it]=it}
        return result}
    // The table is indexed by the next 8 bits; each entry packs code length in its low 5 bits and
    // the symbol above, and only the code's own bits are consumed.
    private fun mapDecode(tree:IntArray,bits:Bits):Int{val value=tree[bits.peek(8)];if(value<0)throw IOException("CHD 映射符号无效");bits.read(value and 31);return value ushr 5}
    // Reads 16 lengths as nibbles where 1 escapes: a following 1 is a literal 1, any other value v
    // repeats v for the next nibble plus 3 symbols.
    private fun huffman(bits:Bits):IntArray{val lengths=ArrayList<Int>();val count=IntArray(33)
        while(lengths.size<16){val value=bits.read(4).toInt();if(value!=1){lengths+=value;continue};val nested=bits.read(4).toInt()
            if(nested==1)lengths+=1 else{val n=bits.read(4).toInt()+3;if(lengths.size+n>16)throw IOException("CHD 哈夫曼长度无效");repeat(n){lengths+=nested}}}
        lengths.forEach{if(it>8)throw IOException("CHD 哈夫曼码过长");count[it]++}
        // Assigns canonical start codes from longest length to shortest; counts that fail to pair
        // up at some length mean the lengths form no complete tree.
        var code=0;for(depth in 32 downTo 1){val next=code+count[depth] ushr 1
            if(depth!=1 && next*2!=code+count[depth])throw IOException("CHD 哈夫曼树无效");count[depth]=code;code=next}
        // Each code fills 2^(8-length) consecutive entries; e.g. a length-2 code 01 fills entries
        // 64..127.
        val result=IntArray(256){-1};for(value in 0 until 16){val length=lengths[value];if(length<=0)continue
            val start=count[length];count[length]=start+1;val shift=8-length
            val origin=start shl shift;val end=count[length] shl shift
            if(origin<0||end>256)throw IOException("CHD 哈夫曼码越界")
            for(entry in origin until end)result[entry]=length or (value shl 5)}
        return result}
    private fun decompress(source:ByteArray,codec:Int,hunk:Int,checkpoint:()->Unit):ByteArray{
        // e.g. hunk 19584 gives 8 frames, 18816 sector bytes and 768 subchannel bytes.
        val frames=hunk/2448;val frameBytes=frames*2352;val subBytes=frames*96;var bitmap=ByteArray(0)
        val payloadOutput:ByteArray
        val subOutput:ByteArray
        // cdfl: FLAC yields the sector bytes as frameBytes/4 four-byte samples, and Deflate data
        // after the FLAC stream holds the subchannel.
        if(codec==tag("cdfl")){val decoded=OpticalChdFlac.decode(source,frameBytes/4,
            checkpoint);payloadOutput=decoded.bytes
            subOutput=inflate(source.copyOfRange(decoded.end,source.size),subBytes)}
        else{val mapBytes=(frames+7)/8;val width=if(hunk<65536)2 else 3
            if(source.size<mapBytes+width)throw IOException("CHD 压缩块头截断")
            bitmap=source.copyOf(mapBytes);val payloadLength=be(source,mapBytes,width).toInt()
            if(payloadLength>source.size-mapBytes-width)throw IOException("CHD 压缩块越界")
            val start=mapBytes+width;val payload=source.copyOfRange(start,start+payloadLength)
            payloadOutput=when(codec){tag("cdzl")->inflate(payload,frameBytes)
                tag("cdlz")->lzma(payload,frameBytes)
                else->throw IOException("未知CHD codec")};if(payloadOutput.size!=frameBytes)throw IOException("CHD codec输出长度不符")
            subOutput=inflate(source.copyOfRange(start+payloadLength,source.size),subBytes)}
        checkpoint()
        val data=ByteArray(hunk);repeat(frames){val frame=it*2448
            payloadOutput.copyInto(data,frame,it*2352,it*2352+2352)
            subOutput.copyInto(data,frame+2352,it*96,it*96+96)
            // A set bit means the sync pattern and ECC are rebuilt here; e.g. bit 2 of byte 0
            // refers to frame 2.
            if(bitmap.isNotEmpty()&&(bitmap[it/8].toInt() and (1 shl it%8)) != 0){data[frame]=0
                for(byte in 1..10)data[frame+byte]=0xff.toByte();data[frame+11]=0;ecc(data,frame)}}
        return data}
    // Raw Deflate must yield exactly count bytes and consume all input; extra output or leftover
    // input is an error.
    private fun inflate(input:ByteArray,count:Int):ByteArray{
        if(input.isEmpty()||count<=0)throw IOException("CHD Deflate长度无效")
        val inflater=Inflater(true)
        try{inflater.setInput(input);val output=ByteArray(count);var writePosition=0
            while(writePosition<count){val written=inflater.inflate(
                output,writePosition,count-writePosition)
                if(written<=0) throw IOException("CHD Deflate截断或无进展")
                writePosition+=written}
            if(!inflater.finished()&&(inflater.inflate(ByteArray(1))!=0||
                    !inflater.finished()))
                throw IOException("CHD Deflate输出过长或尾部无效")
            if(inflater.remaining!=0)throw IOException("CHD Deflate包含未消费尾部")
            return output
        }catch(exception:DataFormatException){throw IOException("CHD Deflate数据损坏",exception)}
        finally{inflater.end()}}
    // log[i] is i times 2 in GF(2^8) with polynomial 0x11d, and antilog undoes multiplication by
    // 3, since log[i] xor i equals 3i.
    private fun ecc(sector:ByteArray,base:Int){val log=IntArray(256);val antilog=IntArray(256)
        repeat(256){log[it]=(it shl 1) xor if(it and 128!=0)0x11d else 0;antilog[log[it] xor it]=it}
        val mode2=sector[base+15].toInt()==2
        // P parity: 86 columns of 24 bytes, written at 2076; Q: 52 diagonals of 43 bytes, written
        // at 2248. P must come first because Q's 2236 bytes from offset 12 end at 2248 and include
        // P.
        for(spec in listOf(intArrayOf(86,24,2,86,2076),intArrayOf(52,43,86,88,2248))){
            val width=spec[0];val height=spec[1]
            repeat(width){index->var offset=(index ushr 1)*spec[2]+(index and 1)
                var accumulator=0;var parity=0
                // offset counts from byte 12, so offsets 0..3 are sector bytes 12..15.
                repeat(height){val value=if(mode2&&offset<4)0 // Mode 2起始4字节
                    else sector[base+12+offset].toInt() and 255
                    parity=parity xor value;accumulator=log[accumulator xor value];offset+=spec[3]
                    if(offset>=width*height)offset-=width*height}
                val result=antilog[log[accumulator] xor parity]
                sector[base+spec[4]+index]=result.toByte()
                sector[base+spec[4]+width+index]=(result xor parity).toByte()}}}
    // compressed is true when codec slot 0 is used; count is the logical size over hunk, rounded
    // up, e.g. 50000 bytes with 19584-byte hunks gives 3.
    private data class Header(val codecs:IntArray,
        val logical:Long,val map:Long,val metadata:Long,val hunk:Int,val sha:ByteArray,val overall:ByteArray,val parent:ByteArray,val fingerprint:ByteArray){val compressed get()=codecs[0]!=0
        val count get()=((logical+hunk-1)/hunk).toInt()}
    // start is the first image frame; frames includes any stored pregap.
    private data class Track(val number:Int,val mode:String,val sub:String,
        val pregapSub:String,val frames:Int,val pregap:Int,val stored:Boolean,
        val postgap:Int,val start:Int)
    // Packs a four-character tag big-endian into an Int, matching how tags appear in the file.
    companion object{private fun tag(value:String)=value.fold(0)
        {current,character->current*256+character.code}
        /**
         * Reads count bytes big-endian; 8-byte values with the top bit set are refused so the Long
         * stays non-negative.
         */
        fun be(bytes:ByteArray,at:Int,count:Int):Long{
            if(at<0||count<0||count>=9||
                at>bytes.size-count||(count==8&&bytes[at]<0))
                throw IOException("CHD 整数字段越界")
            var result=0L
            repeat(count){result=(result shl 8) or
                (bytes[at+it].toLong() and 255)};return result}
        /**
         * Writes the low count bytes of value, most significant first.
         */
        private fun putBE(output:ByteArrayOutputStream,value:Long,count:Int){
            for(i in count-1 downTo 0)output.write((value ushr (i*8)).toInt() and 255)}
        /**
         * The identity compared throughout to detect a file that changed between reads.
         */
        private fun identity(file:File)=
            NativeArchiveTransport.identity(file.absolutePath)}
}
