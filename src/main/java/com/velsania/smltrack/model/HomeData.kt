/*
 * The data part of the legacy home answer. No caller reads a field of it yet, so it holds none.
 */
package com.velsania.smltrack.model

class HomeData
