/*
 * Holds one library version record as a protocol buffer message with three fields: a version
 * string, an optional nested labels message and a latest-version flag. Built instances expose no
 * setters; they come from the nested Builder, which records assigned fields in its own bit mask
 * and copies them out in buildPartial, or from PARSER, which reads wire tags into a fresh Builder
 * and builds it. writeTo and getSerializedSize skip fields left at their defaults, and the size
 * and hash code are cached on the instance after first use. Descriptor and reflection lookups come
 * from IndexOuterClass.
 */
package com.android.tools.lint.checks;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

public final class LibraryVersion extends GeneratedMessageV3
    implements LibraryVersionOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use LibraryVersion.newBuilder() to construct.
  private LibraryVersion(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used only for DEFAULT_INSTANCE and newInstance; every field starts at its proto default, so an
   * unset version string reads back as empty.
   */
  private LibraryVersion() {
    versionString_ = "";
  }

  /**
   * Gives the protobuf runtime a blank instance; the parameter only keeps this overload apart from
   * others and is ignored.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new LibraryVersion();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return IndexOuterClass.internal_static_play_console_sdk_exports_index_external_LibraryVersion_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return IndexOuterClass.internal_static_play_console_sdk_exports_index_external_LibraryVersion_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            LibraryVersion.class, LibraryVersion.Builder.class);
  }

  /**
   * Presence bits for the built message, where bit 0x1 means version_labels was set. The Builder
   * uses 0x2 for the same field, and buildPartial0 translates between the two layouts.
   */
  private int bitField0_;
  public static final int VERSION_STRING_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object versionString_ = "";
  /**
   * <code>string version_string = 1;</code>
   * @return The versionString.
   */
  @Override
  public String getVersionString() {
    Object ref = versionString_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      // A parsed message may still hold raw bytes; decoding happens here on first request and the
      // String replaces them.
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      versionString_ = s;
      return s;
    }
  }
  /**
   * <code>string version_string = 1;</code>
   * @return The bytes for versionString.
   */
  @Override
  public ByteString
      getVersionStringBytes() {
    Object ref = versionString_;
    if (ref instanceof String) {
      // Caches the encoded bytes so later byte requests skip encoding; a following
      // getVersionString call decodes again and swaps the String back in.
      ByteString b = ByteString.copyFromUtf8(
          (String) ref);
      versionString_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int VERSION_LABELS_FIELD_NUMBER = 2;
  private LibraryVersionLabels versionLabels_;
  /**
   * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
   * @return Whether the versionLabels field is set.
   */
  @Override
  public boolean hasVersionLabels() {
    // Presence comes only from the bit, not from a null check on the field.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
   * @return The versionLabels.
   */
  @Override
  public LibraryVersionLabels getVersionLabels() {
    // Never returns null; an unset field yields the shared default instance, so hasVersionLabels
    // is the way to tell absent from empty.
    return versionLabels_ == null ? LibraryVersionLabels.getDefaultInstance() : versionLabels_;
  }
  /**
   * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
   */
  @Override
  public LibraryVersionLabelsOrBuilder getVersionLabelsOrBuilder() {
    return versionLabels_ == null ? LibraryVersionLabels.getDefaultInstance() : versionLabels_;
  }

  public static final int IS_LATEST_VERSION_FIELD_NUMBER = 3;
  private boolean isLatestVersion_ = false;
  /**
   * <code>bool is_latest_version = 3;</code>
   * @return The isLatestVersion.
   */
  @Override
  public boolean getIsLatestVersion() {
    return isLatestVersion_;
  }

  /**
   * -1 means not yet checked, 1 initialized, 0 not; this message has no required fields, so the
   * check always ends at 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields at their defaults are omitted, so an empty string or false produce no bytes and a
    // decoder reading nothing restores the same values. Labels are written whenever their presence
    // bit is set, even if empty, and unknown fields read earlier are written last so they survive
    // a round trip.
    if (!GeneratedMessageV3.isStringEmpty(versionString_)) {
      GeneratedMessageV3.writeString(output, 1, versionString_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(2, getVersionLabels());
    }
    if (isLatestVersion_ != false) {
      output.writeBool(3, isLatestVersion_);
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 marks a size not yet computed; a built message does not change, so the first result is
    // reused.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (!GeneratedMessageV3.isStringEmpty(versionString_)) {
      // For example a version string of "1.2.3" adds 7 bytes: one tag byte, one length byte and
      // five UTF-8 bytes.
      size += GeneratedMessageV3.computeStringSize(1, versionString_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getVersionLabels());
    }
    if (isLatestVersion_ != false) {
      size += CodedOutputStream.computeBoolSize(3, isLatestVersion_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // A different message type is left to the base class comparison rather than simply returning
    // false.
    if (!(obj instanceof LibraryVersion)) {
      return super.equals(obj);
    }
    LibraryVersion other = (LibraryVersion) obj;

    if (!getVersionString()
        .equals(other.getVersionString())) return false;
    // Presence is compared before content, so an unset labels field and an explicitly set empty
    // one are unequal even though getVersionLabels returns equal values for both.
    if (hasVersionLabels() != other.hasVersionLabels()) return false;
    if (hasVersionLabels()) {
      if (!getVersionLabels()
          .equals(other.getVersionLabels())) return false;
    }
    if (getIsLatestVersion()
        != other.getIsLatestVersion()) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; a hash that happens to be 0 is recomputed on each call but stays
    // correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each field mixes in its number and then its value, so moving a value to another field
    // changes the hash; labels count only when present, matching equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + VERSION_STRING_FIELD_NUMBER;
    hash = (53 * hash) + getVersionString().hashCode();
    if (hasVersionLabels()) {
      hash = (37 * hash) + VERSION_LABELS_FIELD_NUMBER;
      hash = (53 * hash) + getVersionLabels().hashCode();
    }
    hash = (37 * hash) + IS_LATEST_VERSION_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getIsLatestVersion());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload hands its input to PARSER; the byte-based ones throw
   * InvalidProtocolBufferException directly, while stream overloads go through
   * parseWithIOException and declare IOException for read failures.
   */
  public static LibraryVersion parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static LibraryVersion parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static LibraryVersion parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static LibraryVersion parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static LibraryVersion parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static LibraryVersion parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static LibraryVersion parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static LibraryVersion parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Delimited forms first read a varint length and then parse exactly that many bytes, so several
   * messages can be read one after another from one stream.
   */
  public static LibraryVersion parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static LibraryVersion parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static LibraryVersion parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static LibraryVersion parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from the default instance takes the fast path in toBuilder and yields an empty
    // Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(LibraryVersion prototype) {
    // Copies the prototype's non-default fields into a fresh Builder; the prototype is left
    // unchanged.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging the default instance would copy nothing, so it is skipped; any other instance is
    // merged field by field.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is given when this message sits inside another builder, so edits here can notify
    // it through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code play_console_sdk.exports.index.external.LibraryVersion}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      LibraryVersionOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return IndexOuterClass.internal_static_play_console_sdk_exports_index_external_LibraryVersion_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return IndexOuterClass.internal_static_play_console_sdk_exports_index_external_LibraryVersion_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              LibraryVersion.class, LibraryVersion.Builder.class);
    }

    // Construct using LibraryVersion.newBuilder()
    private Builder() {
      // With alwaysUseFieldBuilders set, the nested labels builder is created up front instead of
      // on first use.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GeneratedMessageV3.alwaysUseFieldBuilders) {
        getVersionLabelsFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets the mask along with the values so buildPartial copies nothing from before the
      // clear; the nested labels builder is disposed so a later getVersionLabelsBuilder starts
      // from a new one.
      super.clear();
      bitField0_ = 0;
      versionString_ = "";
      versionLabels_ = null;
      if (versionLabelsBuilder_ != null) {
        versionLabelsBuilder_.dispose();
        versionLabelsBuilder_ = null;
      }
      isLatestVersion_ = false;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return IndexOuterClass.internal_static_play_console_sdk_exports_index_external_LibraryVersion_descriptor;
    }

    @Override
    public LibraryVersion getDefaultInstanceForType() {
      return LibraryVersion.getDefaultInstance();
    }

    @Override
    public LibraryVersion build() {
      LibraryVersion result = buildPartial();
      // isInitialized on this type always yields true, so in practice build differs from
      // buildPartial only by this check.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public LibraryVersion buildPartial() {
      LibraryVersion result = new LibraryVersion(this);
      // An empty mask means nothing was assigned, so the new message keeps its constructor
      // defaults and the copy is skipped.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(LibraryVersion result) {
      // Builder bits are 0x1 version string, 0x2 labels and 0x4 flag, but only labels need
      // presence in the message, so builder bit 0x2 becomes message bit 0x1. Example: a mask of
      // 0x6 copies labels and flag and leaves result.bitField0_ at 0x1.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.versionString_ = versionString_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // Once a nested builder exists it owns the value, because getVersionLabelsFieldBuilder
        // nulls versionLabels_, so the value must come from building it.
        result.versionLabels_ = versionLabelsBuilder_ == null
            ? versionLabels_
            : versionLabelsBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.isLatestVersion_ = isLatestVersion_;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // A message of this exact type takes the typed merge; any other goes through the base class
      // reflection merge.
      if (other instanceof LibraryVersion) {
        return mergeFrom((LibraryVersion)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(LibraryVersion other) {
      if (other == LibraryVersion.getDefaultInstance()) return this;
      // Empty strings and false count as unset in the source and never overwrite this builder;
      // merging a message whose version is "" into a builder holding "2.0" leaves "2.0". Labels
      // are merged field by field rather than replaced.
      if (!other.getVersionString().isEmpty()) {
        // Copies the raw field, String or ByteString, without converting it.
        versionString_ = other.versionString_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (other.hasVersionLabels()) {
        mergeVersionLabels(other.getVersionLabels());
      }
      if (other.getIsLatestVersion() != false) {
        setIsLatestVersion(other.getIsLatestVersion());
      }
      // Unknown fields from the source are added to those already held, not substituted.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A registry is required even though this message declares no extensions.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag packs (field number << 3) | wire type: 10 is field 1 length-delimited, 18 is
          // field 2 length-delimited, 24 is field 3 varint, and 0 signals end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Fails on bytes that are not valid UTF-8 instead of storing them.
              versionString_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              // Reads into the nested builder, so if field 2 appears more than once the
              // occurrences merge instead of the last one replacing earlier ones.
              input.readMessage(
                  getVersionLabelsFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 24: {
              isLatestVersion_ = input.readBool();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            default: {
              // Unrecognised tags are kept as unknown fields; false means an end-group tag was
              // met, which closes this message when it is embedded as a group.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Unwraps so the caller sees the underlying IOException when the failure came from
        // reading.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure so listeners learn about fields already set before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder-side presence mask with a separate bit per field, including the string and flag the
     * message itself does not track.
     */
    private int bitField0_;

    private Object versionString_ = "";
    /**
     * <code>string version_string = 1;</code>
     * @return The versionString.
     */
    public String getVersionString() {
      Object ref = versionString_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        versionString_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string version_string = 1;</code>
     * @return The bytes for versionString.
     */
    public ByteString
        getVersionStringBytes() {
      Object ref = versionString_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        versionString_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string version_string = 1;</code>
     * @param value The versionString to set.
     * @return This builder for chaining.
     */
    public Builder setVersionString(
        String value) {
      // Null is rejected; clearVersionString is the way to unset the field.
      if (value == null) { throw new NullPointerException(); }
      versionString_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string version_string = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearVersionString() {
      // Takes the default instance's value, the empty string, and clears bit 0x1 so buildPartial
      // leaves the result at its own default.
      versionString_ = getDefaultInstance().getVersionString();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string version_string = 1;</code>
     * @param value The bytes for versionString to set.
     * @return This builder for chaining.
     */
    public Builder setVersionStringBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects bytes that are not valid UTF-8 at set time, since getVersionString later decodes
      // them as UTF-8.
      checkByteStringIsUtf8(value);
      versionString_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private LibraryVersionLabels versionLabels_;
    private SingleFieldBuilderV3<
        LibraryVersionLabels, LibraryVersionLabels.Builder, LibraryVersionLabelsOrBuilder> versionLabelsBuilder_;
    /**
     * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
     * @return Whether the versionLabels field is set.
     */
    public boolean hasVersionLabels() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
     * @return The versionLabels.
     */
    public LibraryVersionLabels getVersionLabels() {
      // Until a nested builder exists the plain field holds the value; afterwards only the builder
      // does.
      if (versionLabelsBuilder_ == null) {
        return versionLabels_ == null ? LibraryVersionLabels.getDefaultInstance() : versionLabels_;
      } else {
        return versionLabelsBuilder_.getMessage();
      }
    }
    /**
     * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
     */
    public Builder setVersionLabels(LibraryVersionLabels value) {
      if (versionLabelsBuilder_ == null) {
        // Null is rejected here only on the plain path; with a nested builder the check is left to
        // setMessage.
        if (value == null) { throw new NullPointerException(); }
        versionLabels_ = value;
      } else {
        versionLabelsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
     */
    public Builder setVersionLabels(
        LibraryVersionLabels.Builder builderForValue) {
      if (versionLabelsBuilder_ == null) {
        // Builds immediately, so later edits to builderForValue do not reach this builder.
        versionLabels_ = builderForValue.build();
      } else {
        versionLabelsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
     */
    public Builder mergeVersionLabels(LibraryVersionLabels value) {
      if (versionLabelsBuilder_ == null) {
        // Merges into the existing value only when one was set and is not the shared default;
        // otherwise the incoming message is stored as is, since there is nothing to combine.
        if (((bitField0_ & 0x00000002) != 0) &&
          versionLabels_ != null &&
          versionLabels_ != LibraryVersionLabels.getDefaultInstance()) {
          getVersionLabelsBuilder().mergeFrom(value);
        } else {
          versionLabels_ = value;
        }
      } else {
        versionLabelsBuilder_.mergeFrom(value);
      }
      if (versionLabels_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
     */
    public Builder clearVersionLabels() {
      // Drops both the plain value and the nested builder so presence and content are reset
      // together.
      bitField0_ = (bitField0_ & ~0x00000002);
      versionLabels_ = null;
      if (versionLabelsBuilder_ != null) {
        versionLabelsBuilder_.dispose();
        versionLabelsBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
     */
    public LibraryVersionLabels.Builder getVersionLabelsBuilder() {
      // Asking for the builder marks the field present, so a message built afterwards writes
      // version_labels even if nothing is set on the returned builder.
      bitField0_ |= 0x00000002;
      onChanged();
      return getVersionLabelsFieldBuilder().getBuilder();
    }
    /**
     * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
     */
    public LibraryVersionLabelsOrBuilder getVersionLabelsOrBuilder() {
      if (versionLabelsBuilder_ != null) {
        // Returns the live builder view when one exists, so the result can reflect later edits.
        return versionLabelsBuilder_.getMessageOrBuilder();
      } else {
        return versionLabels_ == null ?
            LibraryVersionLabels.getDefaultInstance() : versionLabels_;
      }
    }
    /**
     * <code>.play_console_sdk.exports.index.external.LibraryVersionLabels version_labels = 2;</code>
     */
    private SingleFieldBuilderV3<
        LibraryVersionLabels, LibraryVersionLabels.Builder, LibraryVersionLabelsOrBuilder>
        getVersionLabelsFieldBuilder() {
      if (versionLabelsBuilder_ == null) {
        // Seeds the nested builder with the current value and then nulls the plain field, handing
        // ownership to the builder; from here on getters and setters go through
        // versionLabelsBuilder_. isClean tells it whether this builder has unsaved changes.
        versionLabelsBuilder_ = new SingleFieldBuilderV3<
            LibraryVersionLabels, LibraryVersionLabels.Builder, LibraryVersionLabelsOrBuilder>(
                getVersionLabels(),
                getParentForChildren(),
                isClean());
        versionLabels_ = null;
      }
      return versionLabelsBuilder_;
    }

    private boolean isLatestVersion_ ;
    /**
     * <code>bool is_latest_version = 3;</code>
     * @return The isLatestVersion.
     */
    @Override
    public boolean getIsLatestVersion() {
      return isLatestVersion_;
    }
    /**
     * <code>bool is_latest_version = 3;</code>
     * @param value The isLatestVersion to set.
     * @return This builder for chaining.
     */
    public Builder setIsLatestVersion(boolean value) {

      // Setting false still marks bit 0x4, but the built message cannot tell that from unset
      // because writeTo skips false.
      isLatestVersion_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>bool is_latest_version = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsLatestVersion() {
      // Clears the bit and the value; buildPartial then leaves the result's flag at false.
      bitField0_ = (bitField0_ & ~0x00000004);

      isLatestVersion_ = false;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  /**
   * Shared instance with every field at its default; builders compare against it by identity to
   * skip needless merges.
   */
  private static final LibraryVersion DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new LibraryVersion();
  }

  public static LibraryVersion getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<LibraryVersion>
      PARSER = new AbstractParser<LibraryVersion>() {
    @Override
    public LibraryVersion parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parses through a Builder; on any failure the fields read so far are built into a partial
      // message and attached to the exception so callers can inspect what was decoded.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Plain read errors are wrapped so every failure leaves this method as
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Uses buildPartial, skipping the initialization check that build adds.
      return builder.buildPartial();
    }
  };

  public static Parser<LibraryVersion> parser() {
    return PARSER;
  }

  @Override
  public Parser<LibraryVersion> getParserForType() {
    return PARSER;
  }

  @Override
  public LibraryVersion getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
