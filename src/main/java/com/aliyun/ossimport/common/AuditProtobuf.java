/*
 * Defines two protocol buffer message types that record per-key result codes grouped under a
 * bucket name, together with their builders, parsers and reflection descriptors. A fileDesc pairs
 * a required key string with an optional AUDIT_RESULT code. An auditBuf holds a required bucket
 * string and two ordered lists of fileDesc, one in field 2 and one in field 3. Data enters either
 * through a Builder, via set and add calls followed by build or buildPartial, or through PARSER,
 * which decodes wire tags one at a time into a new message; writeTo and getSerializedSize encode
 * it back, and fields the parser does not know are carried through unchanged. The static block at
 * the end of the outer class fills the descriptor statics that every getDescriptor and field
 * accessor table reads, and built messages cache their required-field check and encoded size, so
 * they must not change after construction.
 */
package com.aliyun.ossimport.common;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for the two message classes, their read-only interfaces and the descriptor statics they
 * share; the private constructor keeps it from being instantiated.
 */
public final class AuditProtobuf {
    private AuditProtobuf() {
    }

    /**
     * Leaves the registry unchanged; nothing in this file adds entries to it.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
    }

    /**
     * Immutable message holding a key string and an optional result code. Instances come from a
     * Builder, from PARSER or as the shared default instance, and every accessor reads fields that
     * are fixed once construction finishes.
     */
    public static final class fileDesc extends
            GeneratedMessage implements fileDescOrBuilder {
        // Use fileDesc.newBuilder() to construct.
        private fileDesc(GeneratedMessage.Builder<?> builder) {
            // Takes over the builder's unknown fields, so that tags merged into the builder but
            // not known here are written out again by writeTo.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }
        /**
         * Used only by the static block to make the default instance; field values are filled
         * afterwards by initFields, and the unknown field set is the shared empty one.
         */
        private fileDesc(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Shared empty message with key "", result FILE_AUDIT_SUCCESS and no presence bits, so
         * hasKey is false and isInitialized reports false for it.
         */
        private static final fileDesc defaultInstance;

        public static fileDesc getDefaultInstance() {
            return defaultInstance;
        }

        public fileDesc getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Fields whose tags this class does not handle, kept so that re-serializing the message
         * reproduces them after the known fields.
         */
        private final UnknownFieldSet unknownFields;

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }
        private fileDesc(
                final CodedInputStream input,
                final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Defaults are applied first, so a field that never appears in the input reads as ""
            // or FILE_AUDIT_SUCCESS rather than null.
            this.initFields();
            final UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                // Reads tags until the end of input, signalled by tag 0, or until
                // parseUnknownField returns false because it met the end of an enclosing group.
                while (!done) {
                    final int tag = input.readTag();
                    // Each tag is the field number shifted left three bits OR'd with the wire
                    // type: field 1 as length-delimited gives 1<<3|2 = 10, field 2 as varint gives
                    // 2<<3|0 = 16.
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default:
                            // Any other tag, for example 24 for a varint field 3, is stored in
                            // unknownFields rather than dropped.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        case 10: {
                            // Keeps the raw bytes and defers UTF-8 decoding to getKey; if field 1
                            // appears twice, the later value overwrites the earlier one.
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000001;
                            key_ = bs;
                            break;
                        }
                        case 16: {
                            final int rawValue = input.readEnum();
                            // Numbers outside 0..6 have no constant and valueOf returns null for
                            // them.
                            final AUDIT_RESULT value = AUDIT_RESULT.valueOf(rawValue);
                            if (value == null) {
                                // A number such as 9 is kept as an unknown varint under field 2:
                                // hasResult stays false and getResult returns FILE_AUDIT_SUCCESS,
                                // yet writeTo still emits the 9 through the unknown fields.
                                unknownFields.mergeVarintField(2, rawValue);
                            } else {
                                bitField0_ |= 0x00000002;
                                result_ = value;
                            }
                            break;
                        }
                    }
                }
            } catch (final InvalidProtocolBufferException e) {
                // Attaches the partly filled message so a caller such as Builder.mergeFrom can
                // keep what was read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (final IOException e) {
                // Other I/O failures are rewrapped so callers only see
                // InvalidProtocolBufferException, again carrying the partial message.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure alike, so the unknownFields field is always
                // assigned before the object leaves the constructor.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // The descriptor found by the outer static block as the first message type of the
            // file.
            return AuditProtobuf.internal_static_protobuf_fileDesc_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Reflection table mapping descriptor fields to the Key and Result accessors; binding
            // it to this class and its Builder happens on the first call.
            return AuditProtobuf.internal_static_protobuf_fileDesc_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            fileDesc.class, Builder.class);
        }

        /**
         * Backs every static parseFrom and parseDelimitedFrom overload. parsePartialFrom skips the
         * required-field check, while AbstractParser's parseFrom variants apply it and throw when
         * key is missing.
         */
        public static Parser<fileDesc> PARSER =
                new AbstractParser<fileDesc>() {
                    public fileDesc parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new fileDesc(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<fileDesc> getParserForType() {
            return PARSER;
        }

        /**
         * Result codes carried in field 2; for each constant the descriptor index and the wire
         * number are equal, both running 0 through 6.
         */
        public enum AUDIT_RESULT
                implements ProtocolMessageEnum {
            FILE_AUDIT_SUCCESS(0, 0),
            FILE_NOT_EXIST(1, 1),
            SIZE_NOT_MATCH(2, 2),
            ETAG_NOT_MATCH(3, 3),
            CONTENT_TYPE_NOT_MATCH(4, 4),
            CONTENT_ENCODING_NOT_MATH(5, 5),
            METADATA_NOT_MATCH(6, 6);

            /**
             * Wire numbers as int constants, usable in switch statements and comparisons against
             * raw values read from the stream.
             */
            public static final int FILE_AUDIT_SUCCESS_VALUE = 0;
            public static final int FILE_NOT_EXIST_VALUE = 1;
            public static final int SIZE_NOT_MATCH_VALUE = 2;
            public static final int ETAG_NOT_MATCH_VALUE = 3;
            public static final int CONTENT_TYPE_NOT_MATCH_VALUE = 4;
            public static final int CONTENT_ENCODING_NOT_MATH_VALUE = 5;
            public static final int METADATA_NOT_MATCH_VALUE = 6;

            /**
             * The number written on the wire by writeTo and counted by getSerializedSize.
             */
            public final int getNumber() { return value; }

            /**
             * Maps a wire number back to a constant and returns null for anything outside 0..6
             * instead of throwing; the parse constructor relies on that null to route unknown
             * numbers to unknownFields.
             */
            public static AUDIT_RESULT valueOf(int value) {
                switch (value) {
                    case 0: return FILE_AUDIT_SUCCESS;
                    case 1: return FILE_NOT_EXIST;
                    case 2: return SIZE_NOT_MATCH;
                    case 3: return ETAG_NOT_MATCH;
                    case 4: return CONTENT_TYPE_NOT_MATCH;
                    case 5: return CONTENT_ENCODING_NOT_MATH;
                    case 6: return METADATA_NOT_MATCH;
                    default: return null;
                }
            }

            public static com.google.protobuf.Internal.EnumLiteMap<AUDIT_RESULT>
            internalGetValueMap() {
                // Lets the library resolve numbers to constants without going through the
                // descriptor; the lookup delegates to valueOf(int), so it also yields null for
                // unknown numbers.
                return internalValueMap;
            }
            private static com.google.protobuf.Internal.EnumLiteMap<AUDIT_RESULT>
                    internalValueMap =
                    new com.google.protobuf.Internal.EnumLiteMap<AUDIT_RESULT>() {
                        public AUDIT_RESULT findValueByNumber(int number) {
                            return AUDIT_RESULT.valueOf(number);
                        }
                    };

            public final com.google.protobuf.Descriptors.EnumValueDescriptor
            getValueDescriptor() {
                // Picks the value descriptor by index, the position in the declaration, not by
                // wire number.
                return getDescriptor().getValues().get(index);
            }
            public final com.google.protobuf.Descriptors.EnumDescriptor
            getDescriptorForType() {
                return getDescriptor();
            }
            public static final com.google.protobuf.Descriptors.EnumDescriptor
            getDescriptor() {
                // This enum is the first enum type nested in fileDesc's descriptor.
                return AuditProtobuf.fileDesc.getDescriptor().getEnumTypes().get(0);
            }

            /**
             * Cached copy of values(), so valueOf(descriptor) does not allocate a new array on
             * each call.
             */
            private static final AUDIT_RESULT[] VALUES = values();

            public static AUDIT_RESULT valueOf(
                    com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
                // A descriptor belonging to another enum type is rejected, since its index could
                // point at an unrelated constant here.
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException(
                            "EnumValueDescriptor is not for this type.");
                }
                // Index lookup: a descriptor at index 3 resolves to ETAG_NOT_MATCH.
                return VALUES[desc.getIndex()];
            }

            private final int index;
            private final int value;

            private AUDIT_RESULT(int index, int value) {
                this.index = index;
                this.value = value;
            }
        }

        /**
         * Presence bits: 0x1 means key was set or parsed, 0x2 means result was; writeTo and
         * getSerializedSize emit only fields whose bit is set.
         */
        private int bitField0_;
        // required string key = 1;
        public static final int KEY_FIELD_NUMBER = 1;
        /**
         * Holds either a String or a ByteString; getKey and getKeyBytes each convert lazily and
         * cache the converted form in this field.
         */
        private Object key_;
        public boolean hasKey() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * Decodes the bytes as UTF-8 on demand and stores the String only when the bytes are valid
         * UTF-8. An invalid sequence such as the single byte 0xFF is decoded again on every call,
         * and getKeyBytes keeps returning the original bytes.
         */
        public String getKey() {
            Object ref = key_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    key_ = s;
                }
                return s;
            }
        }
        /**
         * Encodes a String key once and caches the ByteString, so repeated size computation and
         * writing do not re-encode it.
         */
        public ByteString
        getKeyBytes() {
            Object ref = key_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                key_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // optional .protobuf.fileDesc.AUDIT_RESULT result = 2;
        public static final int RESULT_FIELD_NUMBER = 2;
        /**
         * Never null in a message: initFields sets FILE_AUDIT_SUCCESS and the parser assigns only
         * non-null results of valueOf.
         */
        private AUDIT_RESULT result_;
        public boolean hasResult() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * Returns FILE_AUDIT_SUCCESS when no result was set; hasResult tells that apart from an
         * explicit success.
         */
        public AUDIT_RESULT getResult() {
            return result_;
        }

        /**
         * Defaults used before parsing and for the default instance; the presence bits are left
         * alone, so nothing here makes a field count as set.
         */
        private void initFields() {
            key_ = "";
            result_ = AUDIT_RESULT.FILE_AUDIT_SUCCESS;
        }
        /**
         * Cache of the required-field check: -1 not computed yet, 0 false, 1 true.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * Only key is required; result is optional and has no effect here. The fields cannot
         * change after construction, so the first answer is cached.
         */
        public final boolean isInitialized() {
            final byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            if (!hasKey()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Computes and caches the size before writing; the return value is unused, but the
            // call also turns a String key into the ByteString form used just below.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // Fields go out in the order 1, 2, then unknown fields, matching the sum in
                // getSerializedSize.
                output.writeBytes(1, getKeyBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeEnum(2, result_.getNumber());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * -1 means not computed yet; the value is cached because the fields cannot change after
         * construction.
         */
        private int memoizedSerializedSize = -1;
        /**
         * Sums tag, length prefix and bytes for key and tag plus varint for result. For key "ab"
         * and result SIZE_NOT_MATCH: (1 + 1 + 2) + (1 + 1) = 6 bytes, with no unknown fields.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeBytesSize(1, getKeyBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeEnumSize(2, result_.getNumber());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;
        /**
         * Defers to the superclass so Java serialization goes through the replacement object it
         * supplies.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * All parseFrom overloads go through PARSER and fail when the parsed message lacks its
         * required key; the variants taking an ExtensionRegistryLite pass it on to
         * parseUnknownField.
         */
        public static fileDesc parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static fileDesc parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static fileDesc parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static fileDesc parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static fileDesc parseFrom(InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }
        public static fileDesc parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix and then exactly that many bytes as one message, so several
         * messages can follow each other in one stream; returns null when the stream is already at
         * its end.
         */
        public static fileDesc parseDelimitedFrom(InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static fileDesc parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static fileDesc parseFrom(
                CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }
        public static fileDesc parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * New builders start with default values and no presence bits set.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder(fileDesc prototype) {
            // Copies only the prototype's set fields, plus its unknown fields, into a fresh
            // builder.
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * Builder that reports its changes to a parent, used when this message is edited as a
         * nested entry inside auditBuf.Builder.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Mutable counterpart holding its own key_, result_ and presence bits; buildPartial
         * snapshots them into a new fileDesc, so later builder edits do not reach messages already
         * built.
         */
        public static final class Builder extends
                GeneratedMessage.Builder<Builder>
                implements fileDescOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return AuditProtobuf.internal_static_protobuf_fileDesc_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return AuditProtobuf.internal_static_protobuf_fileDesc_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                fileDesc.class, Builder.class);
            }

            // Construct using AuditProtobuf.fileDesc.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            /**
             * fileDesc has no message-typed fields, so there are no nested field builders to
             * create even when the library forces them.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }
            private static Builder create() {
                return new Builder();
            }

            /**
             * Restores both defaults and clears both presence bits; super.clear drops the unknown
             * fields.
             */
            public Builder clear() {
                super.clear();
                key_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                result_ = AUDIT_RESULT.FILE_AUDIT_SUCCESS;
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            public Builder clone() {
                // Goes through a snapshot message, so the clone shares no mutable state with this
                // builder.
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return AuditProtobuf.internal_static_protobuf_fileDesc_descriptor;
            }

            public fileDesc getDefaultInstanceForType() {
                return fileDesc.getDefaultInstance();
            }

            /**
             * Throws when key was never set, for example after only setResult(SIZE_NOT_MATCH);
             * buildPartial returns such a message with hasKey false instead.
             */
            public fileDesc build() {
                fileDesc result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies both values unconditionally but only the presence bits that are set, so an
             * unset key still carries "" in the message while hasKey reports false.
             */
            public fileDesc buildPartial() {
                fileDesc result = new fileDesc(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.key_ = key_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.result_ = result_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            /**
             * Takes the direct path for a fileDesc; any other Message is merged field by field
             * through the superclass's descriptor-based code.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof fileDesc) {
                    return mergeFrom((fileDesc)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Overwrites only fields set in other and leaves the rest as they are; the default
             * instance is skipped by identity since it has nothing set.
             */
            public Builder mergeFrom(fileDesc other) {
                if (other == fileDesc.getDefaultInstance()) return this;
                if (other.hasKey()) {
                    bitField0_ |= 0x00000001;
                    // Shares the raw reference, which may be a String or a ByteString; both types
                    // are immutable, so no copy is needed.
                    key_ = other.key_;
                    onChanged();
                }
                if (other.hasResult()) {
                    setResult(other.getResult());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Same required-key rule as the message, but not cached, because builder fields can
             * still change.
             */
            public final boolean isInitialized() {
                if (!hasKey()) {

                    return false;
                }
                return true;
            }

            /**
             * Parses into a temporary message and merges it. On a parse error the partial message
             * is merged in the finally block before the exception propagates, so fields read
             * before the failure stay in this builder.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                fileDesc parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (fileDesc) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            /**
             * Same bit layout as the message: 0x1 key, 0x2 result.
             */
            private int bitField0_;

            // required string key = 1;
            private Object key_ = "";
            public boolean hasKey() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            /**
             * Same lazy decode-and-cache as fileDesc.getKey, working on the builder's own key_.
             */
            public String getKey() {
                Object ref = key_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        key_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            public ByteString
            getKeyBytes() {
                Object ref = key_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    key_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * Null is rejected so key_ always holds a String or a ByteString; the call sets the
             * presence bit and notifies any parent builder through onChanged.
             */
            public Builder setKey(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                key_ = value;
                onChanged();
                return this;
            }
            /**
             * Restores "" from the default instance and clears the bit, so hasKey is false
             * afterwards.
             */
            public Builder clearKey() {
                bitField0_ = (bitField0_ & ~0x00000001);
                key_ = getDefaultInstance().getKey();
                onChanged();
                return this;
            }
            /**
             * Stores the bytes as given without checking UTF-8; getKey decodes them later.
             */
            public Builder setKeyBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                key_ = value;
                onChanged();
                return this;
            }

            // optional .protobuf.fileDesc.AUDIT_RESULT result = 2;
            private AUDIT_RESULT result_ = AUDIT_RESULT.FILE_AUDIT_SUCCESS;
            public boolean hasResult() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            public AUDIT_RESULT getResult() {
                return result_;
            }
            /**
             * Null is rejected; clearResult is the way back to the unset state.
             */
            public Builder setResult(AUDIT_RESULT value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                result_ = value;
                onChanged();
                return this;
            }
            /**
             * Clears the bit and restores FILE_AUDIT_SUCCESS, so the field is no longer written
             * out.
             */
            public Builder clearResult() {
                bitField0_ = (bitField0_ & ~0x00000002);
                result_ = AUDIT_RESULT.FILE_AUDIT_SUCCESS;
                onChanged();
                return this;
            }
        }

        static {
            // Built with the no-parse constructor and then given default values; class
            // initialization runs this before getDefaultInstance can return anything.
            defaultInstance = new fileDesc(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Immutable message of a required bucket string plus two ordered lists of fileDesc entries,
     * field 2 and field 3. It is parsed, sized and written the same way as fileDesc, with each
     * list entry encoded as a nested length-prefixed message.
     */
    public static final class auditBuf extends
            GeneratedMessage implements auditBufOrBuilder {
        // Use auditBuf.newBuilder() to construct.
        private auditBuf(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }
        /**
         * Used only by the static block for the default instance; initFields then sets "" and two
         * empty lists.
         */
        private auditBuf(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        private static final auditBuf defaultInstance;

        public static auditBuf getDefaultInstance() {
            return defaultInstance;
        }

        public auditBuf getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }
        private auditBuf(
                final CodedInputStream input,
                final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this.initFields();
            // Records which lists this parse replaced with a fresh ArrayList; the finally block
            // freezes only those, leaving the others as the shared empty list from initFields.
            int mutable_bitField0_ = 0;
            final UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // Tags: 10 is field 1 length-delimited, 18 = 2<<3|2 is one field 2 entry, 26 =
                    // 3<<3|2 is one field 3 entry.
                    final int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default:
                            // Unrecognised tags go to unknownFields, as in fileDesc.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        case 10: {
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000001;
                            // Raw bytes, decoded lazily by getBucket; a repeated field 1 keeps the
                            // last value.
                            bucket_ = bs;
                            break;
                        }
                        case 18: {
                            // The first entry for the field swaps the immutable empty list for an
                            // ArrayList; later entries append, keeping wire order.
                            if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                                successFiles_ =
                                        new ArrayList<fileDesc>();
                                mutable_bitField0_ |= 0x00000002;
                            }
                            // Reads one length-prefixed nested fileDesc through fileDesc.PARSER;
                            // the nested required key is not enforced here but by isInitialized.
                            successFiles_.add(input.readMessage(fileDesc.PARSER, extensionRegistry));
                            break;
                        }
                        case 26: {
                            if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
                                failureFiles_ =
                                        new ArrayList<fileDesc>();
                                mutable_bitField0_ |= 0x00000004;
                            }
                            // Same append-in-order handling for the second list.
                            failureFiles_.add(input.readMessage(fileDesc.PARSER, extensionRegistry));
                            break;
                        }
                    }
                }
            } catch (final InvalidProtocolBufferException e) {
                // Attaches the partial message, including entries parsed so far, to the exception.
                throw e.setUnfinishedMessage(this);
            } catch (final IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Freezes the filled lists even after an error, so the unfinished message attached
                // to the exception cannot be altered through its getters.
                if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                    successFiles_ = Collections.unmodifiableList(successFiles_);
                }
                if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
                    failureFiles_ = Collections.unmodifiableList(failureFiles_);
                }
                // Always assigned, on success or failure, before the constructor exits.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // The second message type of the file descriptor.
            return AuditProtobuf.internal_static_protobuf_auditBuf_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Reflection table naming the Bucket, SuccessFiles and FailureFiles accessors; bound
            // to the classes on first call.
            return AuditProtobuf.internal_static_protobuf_auditBuf_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            auditBuf.class, Builder.class);
        }

        /**
         * Backs the static parse methods; parseFrom variants reject a message lacking bucket or
         * containing an entry without a key.
         */
        public static Parser<auditBuf> PARSER =
                new AbstractParser<auditBuf>() {
                    public auditBuf parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new auditBuf(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<auditBuf> getParserForType() {
            return PARSER;
        }

        /**
         * Only bit 0x1, for bucket, is used in the message; the lists have no presence bit and are
         * written when non-empty.
         */
        private int bitField0_;
        // required string bucket = 1;
        public static final int BUCKET_FIELD_NUMBER = 1;
        /**
         * String or ByteString, converted lazily in getBucket and getBucketBytes and cached in
         * place.
         */
        private Object bucket_;
        public boolean hasBucket() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * Caches the decoded String only for valid UTF-8 bytes, as getKey does.
         */
        public String getBucket() {
            Object ref = bucket_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    bucket_ = s;
                }
                return s;
            }
        }
        public ByteString
        getBucketBytes() {
            // Encodes once and caches the ByteString for size and write calls.
            Object ref = bucket_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                bucket_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // repeated .protobuf.fileDesc successFiles = 2;
        public static final int SUCCESSFILES_FIELD_NUMBER = 2;
        /**
         * Unmodifiable once the message exists: the shared empty list, a frozen parse list, or the
         * list a builder handed over.
         */
        private List<fileDesc> successFiles_;
        /**
         * Returns the internal list itself, not a copy; it rejects modification.
         */
        public List<fileDesc> getSuccessFilesList() {
            return successFiles_;
        }
        /**
         * Same list seen through the read-only interface, since every fileDesc is also a
         * fileDescOrBuilder.
         */
        public List<? extends fileDescOrBuilder>
        getSuccessFilesOrBuilderList() {
            return successFiles_;
        }
        public int getSuccessFilesCount() {
            return successFiles_.size();
        }
        /**
         * Throws IndexOutOfBoundsException for an index outside 0..count-1.
         */
        public fileDesc getSuccessFiles(int index) {
            return successFiles_.get(index);
        }
        public fileDescOrBuilder getSuccessFilesOrBuilder(
                int index) {
            return successFiles_.get(index);
        }

        // repeated .protobuf.fileDesc failureFiles = 3;
        public static final int FAILUREFILES_FIELD_NUMBER = 3;
        /**
         * Same rules as successFiles_.
         */
        private List<fileDesc> failureFiles_;
        public List<fileDesc> getFailureFilesList() {
            return failureFiles_;
        }
        public List<? extends fileDescOrBuilder>
        getFailureFilesOrBuilderList() {
            return failureFiles_;
        }
        public int getFailureFilesCount() {
            return failureFiles_.size();
        }
        public fileDesc getFailureFiles(int index) {
            return failureFiles_.get(index);
        }
        public fileDescOrBuilder getFailureFilesOrBuilder(
                int index) {
            return failureFiles_.get(index);
        }

        /**
         * Defaults before parsing and for the default instance: bucket "" and two immutable empty
         * lists, so the getters never return null.
         */
        private void initFields() {
            bucket_ = "";
            successFiles_ = Collections.emptyList();
            failureFiles_ = Collections.emptyList();
        }
        private byte memoizedIsInitialized = -1;
        /**
         * Requires bucket and checks every entry of both lists, so one fileDesc without a key
         * makes the whole auditBuf uninitialized; the outcome is cached like in fileDesc.
         */
        public final boolean isInitialized() {
            final byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            if (!hasBucket()) {
                memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getSuccessFilesCount(); i++) {
                if (!getSuccessFiles(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            for (int i = 0; i < getFailureFilesCount(); i++) {
                if (!getFailureFiles(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Pre-computes sizes, which also caches each nested fileDesc size that writeMessage
            // needs for its length prefix.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getBucketBytes());
            }
            // Entries go out in list order, each as its own field 2 record, so a reader rebuilds
            // the list by appending in the same order.
            for (int i = 0; i < successFiles_.size(); i++) {
                output.writeMessage(2, successFiles_.get(i));
            }
            for (int i = 0; i < failureFiles_.size(); i++) {
                output.writeMessage(3, failureFiles_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;
        /**
         * Adds bucket, every nested entry with tag and length prefix, and unknown fields. Bucket
         * "b" plus one field 2 entry with key "ab" and no result: (1 + 1 + 1) + (1 + 1 + 4) = 9
         * bytes.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeBytesSize(1, getBucketBytes());
            }
            for (int i = 0; i < successFiles_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(2, successFiles_.get(i));
            }
            for (int i = 0; i < failureFiles_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(3, failureFiles_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;
        @Override
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Every static parse overload delegates to PARSER, so all apply the same required-field
         * rule.
         */
        public static auditBuf parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static auditBuf parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static auditBuf parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static auditBuf parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static auditBuf parseFrom(InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }
        public static auditBuf parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Length-prefixed read; null at end of stream.
         */
        public static auditBuf parseDelimitedFrom(InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static auditBuf parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static auditBuf parseFrom(
                CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }
        public static auditBuf parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Fresh builder with empty lists and no bucket.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder(auditBuf prototype) {
            // Appends the prototype's entries to empty lists, which mergeFrom adopts by reference.
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Builder that reports changes to a parent builder.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Mutable counterpart: each list lives either in a plain List field or, once nested
         * builders are requested, in a RepeatedFieldBuilder, and every list accessor first checks
         * which mode is active.
         */
        public static final class Builder extends
                GeneratedMessage.Builder<Builder>
                implements auditBufOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return AuditProtobuf.internal_static_protobuf_auditBuf_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return AuditProtobuf.internal_static_protobuf_auditBuf_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                auditBuf.class, Builder.class);
            }

            // Construct using AuditProtobuf.auditBuf.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                // When the library forces field builders, both lists switch to
                // RepeatedFieldBuilder mode at construction.
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                    getSuccessFilesFieldBuilder();
                    getFailureFilesFieldBuilder();
                }
            }
            private static Builder create() {
                return new Builder();
            }

            /**
             * Clears each list in whichever mode it is in; in list mode the ownership bit is
             * cleared too, since the shared empty list is not owned.
             */
            public Builder clear() {
                super.clear();
                bucket_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                if (successFilesBuilder_ == null) {
                    successFiles_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                } else {
                    successFilesBuilder_.clear();
                }
                if (failureFilesBuilder_ == null) {
                    failureFiles_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                } else {
                    failureFilesBuilder_.clear();
                }
                return this;
            }

            public Builder clone() {
                // Goes through a snapshot message, so the clone and this builder share only
                // immutable lists.
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return AuditProtobuf.internal_static_protobuf_auditBuf_descriptor;
            }

            public auditBuf getDefaultInstanceForType() {
                return auditBuf.getDefaultInstance();
            }

            /**
             * Throws when bucket is unset or any entry lacks its key.
             */
            public auditBuf build() {
                auditBuf result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Produces a message from the current state without checking required fields.
             */
            public auditBuf buildPartial() {
                auditBuf result = new auditBuf(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.bucket_ = bucket_;
                // In list mode the owned ArrayList is frozen and handed to the message, and the
                // ownership bit is cleared so the next edit copies it rather than changing the
                // message's list.
                if (successFilesBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) == 0x00000002)) {
                        successFiles_ = Collections.unmodifiableList(successFiles_);
                        bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    result.successFiles_ = successFiles_;
                } else {
                    // In builder mode the RepeatedFieldBuilder supplies the list.
                    result.successFiles_ = successFilesBuilder_.build();
                }
                if (failureFilesBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) == 0x00000004)) {
                        failureFiles_ = Collections.unmodifiableList(failureFiles_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.failureFiles_ = failureFiles_;
                } else {
                    result.failureFiles_ = failureFilesBuilder_.build();
                }
                // Only the bucket bit is passed on; bits 0x2 and 0x4 mean list ownership in the
                // builder and have no meaning in the message.
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                // Direct path for auditBuf; other Message types merge through the superclass's
                // reflection.
                if (other instanceof auditBuf) {
                    return mergeFrom((auditBuf)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Bucket is overwritten when set in other; list entries from other are appended after
             * existing ones and never replace them.
             */
            public Builder mergeFrom(auditBuf other) {
                if (other == auditBuf.getDefaultInstance()) return this;
                if (other.hasBucket()) {
                    bitField0_ |= 0x00000001;
                    bucket_ = other.bucket_;
                    onChanged();
                }
                if (successFilesBuilder_ == null) {
                    if (!other.successFiles_.isEmpty()) {
                        // With an empty list here, the other message's list is adopted by
                        // reference and marked not owned, so a later edit first copies it through
                        // ensureSuccessFilesIsMutable.
                        if (successFiles_.isEmpty()) {
                            successFiles_ = other.successFiles_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                        } else {
                            ensureSuccessFilesIsMutable();
                            successFiles_.addAll(other.successFiles_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.successFiles_.isEmpty()) {
                        // An empty field builder is discarded in favour of the adopted list; a new
                        // one is made only when the library forces field builders, otherwise list
                        // mode resumes.
                        if (successFilesBuilder_.isEmpty()) {
                            successFilesBuilder_.dispose();
                            successFilesBuilder_ = null;
                            successFiles_ = other.successFiles_;
                            bitField0_ = (bitField0_ & ~0x00000002);
                            successFilesBuilder_ =
                                    GeneratedMessage.alwaysUseFieldBuilders ?
                                            getSuccessFilesFieldBuilder() : null;
                        } else {
                            // A non-empty field builder gets each entry of other appended.
                            successFilesBuilder_.addAllMessages(other.successFiles_);
                        }
                    }
                }
                // Same adopt-or-append logic for the second list.
                if (failureFilesBuilder_ == null) {
                    if (!other.failureFiles_.isEmpty()) {
                        if (failureFiles_.isEmpty()) {
                            failureFiles_ = other.failureFiles_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            ensureFailureFilesIsMutable();
                            failureFiles_.addAll(other.failureFiles_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.failureFiles_.isEmpty()) {
                        if (failureFilesBuilder_.isEmpty()) {
                            failureFilesBuilder_.dispose();
                            failureFilesBuilder_ = null;
                            failureFiles_ = other.failureFiles_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                            failureFilesBuilder_ =
                                    GeneratedMessage.alwaysUseFieldBuilders ?
                                            getFailureFilesFieldBuilder() : null;
                        } else {
                            failureFilesBuilder_.addAllMessages(other.failureFiles_);
                        }
                    }
                }
                // Unknown fields of both sides are merged, not replaced.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Not cached, unlike the message, since the builder can still change.
             */
            public final boolean isInitialized() {
                if (!hasBucket()) {

                    return false;
                }
                for (int i = 0; i < getSuccessFilesCount(); i++) {
                    if (!getSuccessFiles(i).isInitialized()) {

                        return false;
                    }
                }
                for (int i = 0; i < getFailureFilesCount(); i++) {
                    if (!getFailureFiles(i).isInitialized()) {

                        return false;
                    }
                }
                return true;
            }

            /**
             * Parses into a temporary message and merges it, merging a partial result before
             * rethrowing so fields read before an error are kept.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                auditBuf parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (auditBuf) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            /**
             * Bits: 0x1 bucket set, 0x2 successFiles_ is an ArrayList this builder owns, 0x4 the
             * same for failureFiles_.
             */
            private int bitField0_;

            // required string bucket = 1;
            private Object bucket_ = "";
            public boolean hasBucket() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            /**
             * Lazy UTF-8 decode with caching, as in the message.
             */
            public String getBucket() {
                Object ref = bucket_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        bucket_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            public ByteString
            getBucketBytes() {
                Object ref = bucket_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    bucket_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * Null is rejected so bucket_ always holds a String or ByteString; sets the presence
             * bit and notifies any parent.
             */
            public Builder setBucket(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                bucket_ = value;
                onChanged();
                return this;
            }
            /**
             * Restores "" from the default instance and clears the bit, so build then fails until
             * a bucket is set again.
             */
            public Builder clearBucket() {
                bitField0_ = (bitField0_ & ~0x00000001);
                bucket_ = getDefaultInstance().getBucket();
                onChanged();
                return this;
            }
            /**
             * Stores the bytes without checking UTF-8.
             */
            public Builder setBucketBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                bucket_ = value;
                onChanged();
                return this;
            }

            // repeated .protobuf.fileDesc successFiles = 2;
            private List<fileDesc> successFiles_ =
                    Collections.emptyList();
            /**
             * Copy-on-write: the list is copied into a new ArrayList the first time it is edited
             * while not owned, for example after buildPartial or after adopting another message's
             * list.
             */
            private void ensureSuccessFilesIsMutable() {
                if (!((bitField0_ & 0x00000002) == 0x00000002)) {
                    successFiles_ = new ArrayList<fileDesc>(successFiles_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * Null until a nested builder accessor is called; once set, successFiles_ is null and
             * every read or write goes through this field.
             */
            private RepeatedFieldBuilder<
                    fileDesc, fileDesc.Builder, fileDescOrBuilder> successFilesBuilder_;

            public List<fileDesc> getSuccessFilesList() {
                if (successFilesBuilder_ == null) {
                    // An unmodifiable view; in-place edits of the same owned list remain visible
                    // through it.
                    return Collections.unmodifiableList(successFiles_);
                } else {
                    return successFilesBuilder_.getMessageList();
                }
            }
            public int getSuccessFilesCount() {
                if (successFilesBuilder_ == null) {
                    return successFiles_.size();
                } else {
                    return successFilesBuilder_.getCount();
                }
            }
            public fileDesc getSuccessFiles(int index) {
                if (successFilesBuilder_ == null) {
                    return successFiles_.get(index);
                } else {
                    return successFilesBuilder_.getMessage(index);
                }
            }
            /**
             * Replaces the entry at an index that must already exist; in list mode a null value
             * throws.
             */
            public Builder setSuccessFiles(
                    int index, fileDesc value) {
                if (successFilesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSuccessFilesIsMutable();
                    successFiles_.set(index, value);
                    onChanged();
                } else {
                    successFilesBuilder_.setMessage(index, value);
                }
                return this;
            }
            /**
             * Builds the given builder at once, so later changes to builderForValue do not reach
             * this list; build throws if that entry lacks its key.
             */
            public Builder setSuccessFiles(
                    int index, fileDesc.Builder builderForValue) {
                if (successFilesBuilder_ == null) {
                    ensureSuccessFilesIsMutable();
                    successFiles_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    successFilesBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * Appends at the end; in list mode a null value throws.
             */
            public Builder addSuccessFiles(fileDesc value) {
                if (successFilesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSuccessFilesIsMutable();
                    successFiles_.add(value);
                    onChanged();
                } else {
                    successFilesBuilder_.addMessage(value);
                }
                return this;
            }
            /**
             * Inserts at index and shifts later entries back; index may equal the count to append.
             */
            public Builder addSuccessFiles(
                    int index, fileDesc value) {
                if (successFilesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSuccessFilesIsMutable();
                    successFiles_.add(index, value);
                    onChanged();
                } else {
                    successFilesBuilder_.addMessage(index, value);
                }
                return this;
            }
            /**
             * Appends the result of building builderForValue, with the same required-key check.
             */
            public Builder addSuccessFiles(
                    fileDesc.Builder builderForValue) {
                if (successFilesBuilder_ == null) {
                    ensureSuccessFilesIsMutable();
                    successFiles_.add(builderForValue.build());
                    onChanged();
                } else {
                    successFilesBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }
            public Builder addSuccessFiles(
                    int index, fileDesc.Builder builderForValue) {
                if (successFilesBuilder_ == null) {
                    ensureSuccessFilesIsMutable();
                    successFiles_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    successFilesBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * Appends every element of values in iteration order after making the list owned.
             */
            public Builder addAllSuccessFiles(
                    Iterable<? extends fileDesc> values) {
                if (successFilesBuilder_ == null) {
                    ensureSuccessFilesIsMutable();
                    super.addAll(values, successFiles_);
                    onChanged();
                } else {
                    successFilesBuilder_.addAllMessages(values);
                }
                return this;
            }
            /**
             * In list mode goes back to the shared empty list and drops ownership; in builder mode
             * empties the field builder.
             */
            public Builder clearSuccessFiles() {
                if (successFilesBuilder_ == null) {
                    successFiles_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000002);
                    onChanged();
                } else {
                    successFilesBuilder_.clear();
                }
                return this;
            }
            /**
             * Removes the entry at index and shifts later ones forward.
             */
            public Builder removeSuccessFiles(int index) {
                if (successFilesBuilder_ == null) {
                    ensureSuccessFilesIsMutable();
                    successFiles_.remove(index);
                    onChanged();
                } else {
                    successFilesBuilder_.remove(index);
                }
                return this;
            }
            /**
             * Switches the list into builder mode and returns an editable builder for that entry;
             * its edits appear in the next build.
             */
            public fileDesc.Builder getSuccessFilesBuilder(
                    int index) {
                return getSuccessFilesFieldBuilder().getBuilder(index);
            }
            public fileDescOrBuilder getSuccessFilesOrBuilder(
                    int index) {
                // Plain message in list mode, a live builder or message in builder mode.
                if (successFilesBuilder_ == null) {
                    return successFiles_.get(index);  } else {
                    return successFilesBuilder_.getMessageOrBuilder(index);
                }
            }
            public List<? extends fileDescOrBuilder>
            getSuccessFilesOrBuilderList() {
                if (successFilesBuilder_ != null) {
                    return successFilesBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(successFiles_);
                }
            }
            /**
             * Appends an empty entry and returns its builder; that entry has no key until setKey
             * is called, so build fails until then.
             */
            public fileDesc.Builder addSuccessFilesBuilder() {
                return getSuccessFilesFieldBuilder().addBuilder(
                        fileDesc.getDefaultInstance());
            }
            public fileDesc.Builder addSuccessFilesBuilder(
                    int index) {
                return getSuccessFilesFieldBuilder().addBuilder(
                        index, fileDesc.getDefaultInstance());
            }
            /**
             * Switches to builder mode and returns builders for all entries.
             */
            public List<fileDesc.Builder>
            getSuccessFilesBuilderList() {
                return getSuccessFilesFieldBuilder().getBuilderList();
            }
            /**
             * Moves the current list and its ownership flag into a new RepeatedFieldBuilder tied
             * to this builder as parent, then nulls successFiles_ so no path reads the stale list.
             * Only the adoption branch in mergeFrom returns to list mode.
             */
            private RepeatedFieldBuilder<
                    fileDesc, fileDesc.Builder, fileDescOrBuilder>
            getSuccessFilesFieldBuilder() {
                if (successFilesBuilder_ == null) {
                    successFilesBuilder_ = new RepeatedFieldBuilder<
                                    fileDesc, fileDesc.Builder, fileDescOrBuilder>(
                            successFiles_,
                            ((bitField0_ & 0x00000002) == 0x00000002),
                            getParentForChildren(),
                            isClean());
                    successFiles_ = null;
                }
                return successFilesBuilder_;
            }

            // repeated .protobuf.fileDesc failureFiles = 3;
            private List<fileDesc> failureFiles_ =
                    Collections.emptyList();
            /**
             * Same copy-on-write rule as ensureSuccessFilesIsMutable, using bit 0x4.
             */
            private void ensureFailureFilesIsMutable() {
                if (!((bitField0_ & 0x00000004) == 0x00000004)) {
                    failureFiles_ = new ArrayList<fileDesc>(failureFiles_);
                    bitField0_ |= 0x00000004;
                }
            }

            /**
             * Same mode switch as successFilesBuilder_, for the failure list.
             */
            private RepeatedFieldBuilder<
                    fileDesc, fileDesc.Builder, fileDescOrBuilder> failureFilesBuilder_;

            /**
             * Unmodifiable view in list mode, the field builder's list otherwise.
             */
            public List<fileDesc> getFailureFilesList() {
                if (failureFilesBuilder_ == null) {
                    return Collections.unmodifiableList(failureFiles_);
                } else {
                    return failureFilesBuilder_.getMessageList();
                }
            }
            public int getFailureFilesCount() {
                if (failureFilesBuilder_ == null) {
                    return failureFiles_.size();
                } else {
                    return failureFilesBuilder_.getCount();
                }
            }
            public fileDesc getFailureFiles(int index) {
                if (failureFilesBuilder_ == null) {
                    return failureFiles_.get(index);
                } else {
                    return failureFilesBuilder_.getMessage(index);
                }
            }
            /**
             * Replaces an existing entry; null throws in list mode.
             */
            public Builder setFailureFiles(
                    int index, fileDesc value) {
                if (failureFilesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureFailureFilesIsMutable();
                    failureFiles_.set(index, value);
                    onChanged();
                } else {
                    failureFilesBuilder_.setMessage(index, value);
                }
                return this;
            }
            public Builder setFailureFiles(
                    int index, fileDesc.Builder builderForValue) {
                if (failureFilesBuilder_ == null) {
                    ensureFailureFilesIsMutable();
                    failureFiles_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    failureFilesBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * Appends at the end; null throws in list mode.
             */
            public Builder addFailureFiles(fileDesc value) {
                if (failureFilesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureFailureFilesIsMutable();
                    failureFiles_.add(value);
                    onChanged();
                } else {
                    failureFilesBuilder_.addMessage(value);
                }
                return this;
            }
            public Builder addFailureFiles(
                    int index, fileDesc value) {
                if (failureFilesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureFailureFilesIsMutable();
                    failureFiles_.add(index, value);
                    onChanged();
                } else {
                    failureFilesBuilder_.addMessage(index, value);
                }
                return this;
            }
            public Builder addFailureFiles(
                    fileDesc.Builder builderForValue) {
                if (failureFilesBuilder_ == null) {
                    ensureFailureFilesIsMutable();
                    failureFiles_.add(builderForValue.build());
                    onChanged();
                } else {
                    failureFilesBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }
            public Builder addFailureFiles(
                    int index, fileDesc.Builder builderForValue) {
                if (failureFilesBuilder_ == null) {
                    ensureFailureFilesIsMutable();
                    failureFiles_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    failureFilesBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * Appends all values in iteration order.
             */
            public Builder addAllFailureFiles(
                    Iterable<? extends fileDesc> values) {
                if (failureFilesBuilder_ == null) {
                    ensureFailureFilesIsMutable();
                    super.addAll(values, failureFiles_);
                    onChanged();
                } else {
                    failureFilesBuilder_.addAllMessages(values);
                }
                return this;
            }
            /**
             * Returns to the shared empty list and drops ownership in list mode.
             */
            public Builder clearFailureFiles() {
                if (failureFilesBuilder_ == null) {
                    failureFiles_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                } else {
                    failureFilesBuilder_.clear();
                }
                return this;
            }
            public Builder removeFailureFiles(int index) {
                if (failureFilesBuilder_ == null) {
                    ensureFailureFilesIsMutable();
                    failureFiles_.remove(index);
                    onChanged();
                } else {
                    failureFilesBuilder_.remove(index);
                }
                return this;
            }
            /**
             * Switches to builder mode and returns the entry's editable builder.
             */
            public fileDesc.Builder getFailureFilesBuilder(
                    int index) {
                return getFailureFilesFieldBuilder().getBuilder(index);
            }
            public fileDescOrBuilder getFailureFilesOrBuilder(
                    int index) {
                if (failureFilesBuilder_ == null) {
                    return failureFiles_.get(index);  } else {
                    return failureFilesBuilder_.getMessageOrBuilder(index);
                }
            }
            public List<? extends fileDescOrBuilder>
            getFailureFilesOrBuilderList() {
                if (failureFilesBuilder_ != null) {
                    return failureFilesBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(failureFiles_);
                }
            }
            /**
             * Appends an empty entry whose key must still be set before build.
             */
            public fileDesc.Builder addFailureFilesBuilder() {
                return getFailureFilesFieldBuilder().addBuilder(
                        fileDesc.getDefaultInstance());
            }
            public fileDesc.Builder addFailureFilesBuilder(
                    int index) {
                return getFailureFilesFieldBuilder().addBuilder(
                        index, fileDesc.getDefaultInstance());
            }
            public List<fileDesc.Builder>
            getFailureFilesBuilderList() {
                return getFailureFilesFieldBuilder().getBuilderList();
            }
            /**
             * Hands the list and bit 0x4 to a new RepeatedFieldBuilder and nulls failureFiles_, as
             * getSuccessFilesFieldBuilder does.
             */
            private RepeatedFieldBuilder<
                    fileDesc, fileDesc.Builder, fileDescOrBuilder>
            getFailureFilesFieldBuilder() {
                if (failureFilesBuilder_ == null) {
                    failureFilesBuilder_ = new RepeatedFieldBuilder<
                            fileDesc, fileDesc.Builder, fileDescOrBuilder>(
                            failureFiles_,
                            ((bitField0_ & 0x00000004) == 0x00000004),
                            getParentForChildren(),
                            isClean());
                    failureFiles_ = null;
                }
                return failureFilesBuilder_;
            }
        }

        static {
            // Default instance made without parsing and then given defaults; hasBucket is false,
            // so it is not initialized.
            defaultInstance = new auditBuf(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Read-only view implemented by both auditBuf and its Builder, so code can read either one
     * through the same methods.
     */
    public interface auditBufOrBuilder
            extends MessageOrBuilder {

        // required string bucket = 1;
        boolean hasBucket();
        String getBucket();
        ByteString
        getBucketBytes();

        // repeated .protobuf.fileDesc successFiles = 2;
        List<fileDesc>
        getSuccessFilesList();
        fileDesc getSuccessFiles(int index);
        int getSuccessFilesCount();
        List<? extends fileDescOrBuilder>
        getSuccessFilesOrBuilderList();
        fileDescOrBuilder getSuccessFilesOrBuilder(
                int index);

        // repeated .protobuf.fileDesc failureFiles = 3;
        List<fileDesc>
        getFailureFilesList();
        fileDesc getFailureFiles(int index);
        int getFailureFilesCount();
        List<? extends fileDescOrBuilder>
        getFailureFilesOrBuilderList();
        fileDescOrBuilder getFailureFilesOrBuilder(
                int index);
    }
    /**
     * Read-only view implemented by both fileDesc and its Builder; the list accessors of
     * auditBufOrBuilder return entries typed this way.
     */
    public interface fileDescOrBuilder
            extends MessageOrBuilder {

        // required string key = 1;
        boolean hasKey();
        String getKey();
        ByteString
        getKeyBytes();

        // optional .protobuf.fileDesc.AUDIT_RESULT result = 2;
        boolean hasResult();
        fileDesc.AUDIT_RESULT getResult();
    }

    /**
     * Assigned once by the static block below; every getDescriptor of fileDesc and its Builder
     * returns it.
     */
    private static final Descriptors.Descriptor
            internal_static_protobuf_fileDesc_descriptor;
    /**
     * Filled once in the static block; each ensureFieldAccessorsInitialized call binds it to
     * classes on first use.
     */
    private static
    GeneratedMessage.FieldAccessorTable
            internal_static_protobuf_fileDesc_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_protobuf_auditBuf_descriptor;
    private static
    GeneratedMessage.FieldAccessorTable
            internal_static_protobuf_auditBuf_fieldAccessorTable;

    /**
     * File-level descriptor built in the static block; null until that block's assigner has run.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    /**
     * Set by the assigner callback while the static block builds the file.
     */
    private static Descriptors.FileDescriptor
            descriptor;
    static {
        // Serialized FileDescriptorProto of audit.proto
        String[] descriptorData = {
                "\n\013audit.proto\022\010protobuf\"\200\002\n\010fileDesc\022\013\n\003" +
                        "key\030\001 \002(\t\022/\n\006result\030\002 \001(\0162\037.protobuf.fil" +
                        "eDesc.AUDIT_RESULT\"\265\001\n\014AUDIT_RESULT\022\026\n\022F" +
                        "ILE_AUDIT_SUCCESS\020\000\022\022\n\016FILE_NOT_EXIST\020\001\022" +
                        "\022\n\016SIZE_NOT_MATCH\020\002\022\022\n\016ETAG_NOT_MATCH\020\003\022\032" +
                        "\n\026CONTENT_TYPE_NOT_MATCH\020\004\022\035\n\031CONTENT_EN" +
                        "CODING_NOT_MATH\020\005\022\026\n\022METADATA_NOT_MATCH\020" +
                        "\006\"n\n\010auditBuf\022\016\n\006bucket\030\001 \002(\t\022(\n\014successF" +
                        "iles\030\002 \003(\0132\022.protobuf.fileDesc\022(\n\014failure" +
                        "Files\030\003 \003(\0132\022.protobuf.fileDescB-\n\034com.al" +
                        "iyun.ossimport2.commonB\rAuditProtobuf"
        };

        // Receives the built file descriptor and stores it; returning null means no extension
        // registry has to be filled for this file.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        // Builds and links the file descriptor from the serialized data with no dependency files;
        // it must finish before the lines below call getDescriptor.
        com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {}, assigner);
        // Message types are numbered in declaration order within the file: index 0 is fileDesc,
        // index 1 is auditBuf.
        internal_static_protobuf_fileDesc_descriptor = getDescriptor().getMessageTypes().get(0);
        // Names are camel-case stems that reflection joins with prefixes to find accessors, so
        // "Key" maps to getKey, hasKey and setKey.
        internal_static_protobuf_fileDesc_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_protobuf_fileDesc_descriptor, new String[] { "Key", "Result" });
        internal_static_protobuf_auditBuf_descriptor = getDescriptor().getMessageTypes().get(1);
        // "SuccessFiles" and "FailureFiles" resolve to the list accessors of auditBuf and its
        // Builder in the same way.
        internal_static_protobuf_auditBuf_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_protobuf_auditBuf_descriptor, new String[] { "Bucket", "SuccessFiles", "FailureFiles" });
    }
}
