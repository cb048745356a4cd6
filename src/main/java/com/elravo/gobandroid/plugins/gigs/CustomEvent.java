/*
 * Holds a named custom event with numeric metrics and string attributes, as built by
 * CustomEventJsonDeserializer. The lists are stored by reference and not copied, so changes to the
 * passed lists show through.
 */
package com.elravo.gobandroid.plugins.gigs;

import androidx.annotation.NonNull;

import java.util.List;

final class CustomEvent {
  final @NonNull String name;
  final @NonNull List<Metric> metrics;
  final @NonNull List<Attribute> attributes;

  CustomEvent(
    @NonNull String name,
    @NonNull List<Metric> metrics,
    @NonNull List<Attribute> attributes
  ) {
    this.name = name;
    this.metrics = metrics;
    this.attributes = attributes;
  }

  static final class Metric {
    final @NonNull String name;
    final @NonNull Integer value;

    Metric(@NonNull String name, @NonNull Integer value) {
      this.name = name;
      this.value = value;
    }
  }

  static final class Attribute {
    final @NonNull String name;
    final @NonNull String value;

    Attribute(@NonNull String name, @NonNull String value) {
      this.name = name;
      this.value = value;
    }
  }
}
