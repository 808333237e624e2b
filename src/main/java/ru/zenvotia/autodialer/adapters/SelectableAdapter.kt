package ru.zenvotia.autodialer.adapters

import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the list adapters.
 */
abstract class SelectableAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>()
