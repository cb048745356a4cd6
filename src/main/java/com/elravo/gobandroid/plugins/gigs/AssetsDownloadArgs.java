/*
 * Holds one asset-download report: size and timeSpent as ints and three text labels, all set once
 * in the constructor.
 */
package com.elravo.gobandroid.plugins.gigs;

import androidx.annotation.NonNull;

final class AssetsDownloadArgs {
  /**
   * The three string fields carry labels that AssetsDownloadArgsJsonDeserializer maps from numeric
   * codes.
   */
  final @NonNull String assetType;
  final int size;
  final int timeSpent;
  final @NonNull String assetStatus;
  final @NonNull String connectionType;

  AssetsDownloadArgs(
    @NonNull String assetType,
    int size,
    int timeSpent,
    @NonNull String assetStatus,
    @NonNull String connectionType
  ) {
    this.assetType = assetType;
    this.size = size;
    this.timeSpent = timeSpent;
    this.assetStatus = assetStatus;
    this.connectionType = connectionType;
  }
}
