/*
 * Lets a view take the current game when GameLoadingPresentation walks the view tree.
 */
package com.lorbelio.fcemulator.android

interface GameLoadingContent { fun bindGame(game: Game) }
