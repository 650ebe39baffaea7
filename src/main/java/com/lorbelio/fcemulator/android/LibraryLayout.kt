/*
 * Holds fixed canvas-space coordinates, sizes and grid counts for the library screen (header,
 * shelf, filter grid and footer) and for its browser view, in one portrait and one landscape
 * variant. The private constructor fills every field from a single flag, so the two companion
 * instances are the only layouts that exist. All values are constants chosen per orientation;
 * nothing is measured or computed at runtime. Grid counts such as shelfFullColumns, filterColumns
 * and browserFullRows are the sizes that LibraryGrid-style index arithmetic needs.
 */
package com.lorbelio.fcemulator.android

/**
 * Every field is a `val` assigned in init. Kotlin requires both branches to assign each one, so a
 * field added here must get a value in both the portrait and the landscape branch.
 */
internal class LibraryLayout private constructor(portrait: Boolean) {
    /**
     * This is the reference canvas: 1080 × 1920 in portrait and 1920 × 1080 in landscape. Every
     * other coordinate is in these units.
     */
    @JvmField val canvasWidth: Float
    @JvmField val canvasHeight: Float

    @JvmField val logoLeft: Float
    @JvmField val logoTop: Float
    @JvmField val logoRight: Float
    @JvmField val logoBottom: Float
    @JvmField val titleX: Float
    @JvmField val titleY: Float
    @JvmField val titleSize: Float
    @JvmField val subtitleX: Float
    @JvmField val subtitleY: Float
    @JvmField val subtitleSize: Float
    @JvmField val headerStartX: Float
    /**
     * The pitch is the step between pills. It is 14 more than headerPillWidth in portrait (118 vs
     * 104) and 8 more in landscape (94 vs 86).
     */
    @JvmField val headerPitch: Float
    @JvmField val headerPillWidth: Float
    @JvmField val headerPillHeight: Float
    @JvmField val headerPillY: Float
    @JvmField val headerTouchTop: Float
    @JvmField val headerTouchBottom: Float
    @JvmField val clockX: Float
    @JvmField val clockY: Float
    @JvmField val clockSize: Float

    @JvmField val shelfTitleX: Float
    @JvmField val shelfTitleY: Float
    @JvmField val emptyLeft: Float
    @JvmField val emptyTop: Float
    @JvmField val emptyRight: Float
    @JvmField val emptyBottom: Float
    @JvmField val emptyTitleX: Float
    @JvmField val emptyTitleY: Float
    @JvmField val emptyHintX: Float
    @JvmField val emptyHintY: Float
    /**
     * The clip rectangle is larger than the area covered by the full grid. This lets the extra
     * render row or column be drawn partly cut off.
     */
    @JvmField val clipLeft: Float
    @JvmField val clipTop: Float
    @JvmField val clipRight: Float
    @JvmField val clipBottom: Float
    @JvmField val cardOriginX: Float
    @JvmField val cardOriginY: Float
    @JvmField val cardPitch: Float
    @JvmField val cardPitchY: Float
    /**
     * The Full counts are what fits completely. The Render counts are one higher wherever a
     * partial extra row or column is drawn: landscape shelf columns 6 vs 7, portrait shelf rows 3
     * vs 4, and browser rows 5 vs 6 or 2 vs 3.
     */
    @JvmField val shelfFullColumns: Int
    @JvmField val shelfRenderColumns: Int
    @JvmField val shelfFullRows: Int
    @JvmField val shelfRenderRows: Int
    @JvmField val hintX: Float
    @JvmField val hintY: Float

    @JvmField val filterOriginX: Float
    @JvmField val filterOriginY: Float
    /**
     * The pitch exceeds filterWidth by 10 in both orientations. The right edge of the last column
     * is 48 + 5 × 162 + 152 = 1010 in portrait and 64 + 8 × 200 + 190 = 1854 in landscape, both
     * inside the canvas margins.
     */
    @JvmField val filterPitch: Float
    @JvmField val filterRowPitch: Float
    @JvmField val filterWidth: Float
    @JvmField val filterHeight: Float
    @JvmField val filterColumns: Int
    /**
     * The touch band starts 8 units above filterOriginY in both orientations and extends below the
     * first filter row.
     */
    @JvmField val filterTouchTop: Float
    @JvmField val filterTouchBottom: Float
    @JvmField val footerX: Float
    @JvmField val footerY: Float
    @JvmField val footerControllerX: Float

    @JvmField val browserBackX: Float
    @JvmField val browserBackY: Float
    @JvmField val browserBackWidth: Float
    @JvmField val browserBackHeight: Float
    @JvmField val browserTitleX: Float
    @JvmField val browserTitleY: Float
    @JvmField val browserTitleSize: Float
    @JvmField val browserCountX: Float
    @JvmField val browserCountY: Float
    @JvmField val browserEmptyLeft: Float
    @JvmField val browserEmptyTop: Float
    @JvmField val browserEmptyRight: Float
    @JvmField val browserEmptyBottom: Float
    @JvmField val browserEmptyTitleX: Float
    @JvmField val browserEmptyTitleY: Float
    @JvmField val browserEmptyHintX: Float
    @JvmField val browserEmptyHintY: Float
    @JvmField val browserClipLeft: Float
    @JvmField val browserClipTop: Float
    @JvmField val browserClipRight: Float
    @JvmField val browserClipBottom: Float
    @JvmField val browserOriginX: Float
    @JvmField val browserOriginY: Float
    @JvmField val browserPitchX: Float
    @JvmField val browserPitchY: Float
    @JvmField val browserColumns: Int
    @JvmField val browserFullRows: Int
    @JvmField val browserRenderRows: Int
    @JvmField val browserFooterX: Float
    @JvmField val browserFooterY: Float
    @JvmField val browserPageX: Float

    init {
        // In portrait, the header pills sit below the title (headerPillY 168). In landscape they
        // start at x 1206 on the title's row.
        if (portrait) {
            canvasWidth = 1080f
            canvasHeight = 1920f

            logoLeft = 48f; logoTop = 56f; logoRight = 118f; logoBottom = 126f
            titleX = 142f; titleY = 92f; titleSize = 34f
            subtitleX = 142f; subtitleY = 121f; subtitleSize = 18f
            headerStartX = 48f; headerPitch = 118f; headerPillWidth = 104f
            headerPillHeight = 54f; headerPillY = 168f
            headerTouchTop = 156f; headerTouchBottom = 232f
            clockX = 900f; clockY = 104f; clockSize = 31f

            shelfTitleX = 48f; shelfTitleY = 268f
            emptyLeft = 48f; emptyTop = 296f; emptyRight = 1032f; emptyBottom = 1286f
            emptyTitleX = 372f; emptyTitleY = 770f; emptyHintX = 268f; emptyHintY = 815f
            clipLeft = 36f; clipTop = 288f; clipRight = 1044f; clipBottom = 1400f
            // A portrait card row steps 340 down from y 306. The fourth rendered row starts at 306
            // + 3 × 340 = 1326, which is before clipBottom 1400, so part of that row is visible.
            cardOriginX = 48f; cardOriginY = 306f; cardPitch = 366f; cardPitchY = 340f
            shelfFullColumns = 3; shelfRenderColumns = 3
            shelfFullRows = 3; shelfRenderRows = 4
            hintX = 336f; hintY = 1452f

            filterOriginX = 48f; filterOriginY = 1500f; filterPitch = 162f
            filterRowPitch = 72f; filterWidth = 152f; filterHeight = 59f
            filterColumns = 6; filterTouchTop = 1492f; filterTouchBottom = 1800f
            footerX = 48f; footerY = 1876f; footerControllerX = 620f

            browserBackX = 48f; browserBackY = 54f; browserBackWidth = 112f
            browserBackHeight = 58f; browserTitleX = 180f; browserTitleY = 96f
            browserTitleSize = 34f; browserCountX = 740f; browserCountY = 94f
            browserEmptyLeft = 48f; browserEmptyTop = 145f
            browserEmptyRight = 1032f; browserEmptyBottom = 1800f
            browserEmptyTitleX = 372f; browserEmptyTitleY = 960f
            browserEmptyHintX = 268f; browserEmptyHintY = 1005f
            browserClipLeft = 36f; browserClipTop = 132f
            browserClipRight = 1044f; browserClipBottom = 1840f
            browserOriginX = 48f; browserOriginY = 150f
            browserPitchX = 366f; browserPitchY = 340f
            // The browser view reuses the shelf card pitch (366 × 340) in portrait. It starts near
            // the top (y 150) because it has no header pills or filter grid above it.
            browserColumns = 3; browserFullRows = 5; browserRenderRows = 6
            browserFooterX = 48f; browserFooterY = 1884f; browserPageX = 900f
        } else {
            canvasWidth = 1920f
            canvasHeight = 1080f

            logoLeft = 64f; logoTop = 58f; logoRight = 142f; logoBottom = 128f
            titleX = 166f; titleY = 94f; titleSize = 39f
            subtitleX = 166f; subtitleY = 125f; subtitleSize = 21f
            headerStartX = 1206f; headerPitch = 94f; headerPillWidth = 86f
            headerPillHeight = 54f; headerPillY = 67f
            headerTouchTop = 54f; headerTouchBottom = 132f
            clockX = 1670f; clockY = 106f; clockSize = 31f

            shelfTitleX = 64f; shelfTitleY = 262f
            emptyLeft = 64f; emptyTop = 290f; emptyRight = 1856f; emptyBottom = 670f
            emptyTitleX = 760f; emptyTitleY = 470f; emptyHintX = 720f; emptyHintY = 515f
            clipLeft = 52f; clipTop = 282f; clipRight = 1856f; clipBottom = 630f
            // In landscape, the seventh rendered card starts at 64 + 6 × 276 = 1720. That is
            // inside clipRight 1856, so this column shows as a clipped sliver.
            cardOriginX = 64f; cardOriginY = 300f; cardPitch = 276f; cardPitchY = 340f
            shelfFullColumns = 6; shelfRenderColumns = 7
            // Landscape keeps the shelf to a single row so that the filter grid at y 700 fits
            // beneath it on the shorter canvas.
            shelfFullRows = 1; shelfRenderRows = 1
            hintX = 767f; hintY = 645f

            filterOriginX = 64f; filterOriginY = 700f; filterPitch = 200f
            filterRowPitch = 72f; filterWidth = 190f; filterHeight = 59f
            filterColumns = 9; filterTouchTop = 692f; filterTouchBottom = 990f
            footerX = 64f; footerY = 1030f; footerControllerX = 1240f

            browserBackX = 64f; browserBackY = 54f; browserBackWidth = 112f
            browserBackHeight = 58f; browserTitleX = 204f; browserTitleY = 96f
            browserTitleSize = 38f; browserCountX = 760f; browserCountY = 94f
            browserEmptyLeft = 64f; browserEmptyTop = 145f
            browserEmptyRight = 1856f; browserEmptyBottom = 870f
            browserEmptyTitleX = 760f; browserEmptyTitleY = 490f
            browserEmptyHintX = 780f; browserEmptyHintY = 535f
            browserClipLeft = 52f; browserClipTop = 132f
            browserClipRight = 1856f; browserClipBottom = 970f
            browserOriginX = 64f; browserOriginY = 150f
            // The landscape browser pitch is 280, slightly wider than the shelf's 276. The third
            // rendered row starts at 150 + 2 × 340 = 830, which is before browserClipBottom 970.
            browserPitchX = 280f; browserPitchY = 340f
            browserColumns = 6; browserFullRows = 2; browserRenderRows = 3
            browserFooterX = 64f; browserFooterY = 1022f; browserPageX = 1775f
        }
    }

    companion object {
        @JvmField val LANDSCAPE: LibraryLayout = LibraryLayout(false)
        @JvmField val PORTRAIT: LibraryLayout = LibraryLayout(true)
    }
}
