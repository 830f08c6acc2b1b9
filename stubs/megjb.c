/* Stand-in for the game's native library megjb, which CmgameApplication loads at start: it holds nothing. */
