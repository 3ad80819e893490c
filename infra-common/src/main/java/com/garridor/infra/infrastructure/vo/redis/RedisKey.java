/*
 * Builds namespaced Redis key strings: the fixed prefix, a braced hash-slot part, then the
 * suffixes joined by underscores. The braced part is hashSlotKey when it is not blank, otherwise
 * the id's string form. toString returns the same key, so a RedisKey can be concatenated or logged
 * as its key. toBuilder starts a builder from the current fields so related keys can be made from
 * it.
 */
package com.garridor.infra.infrastructure.vo.redis;

import com.garridor.infra.infrastructure.common.exception.ErrorException;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则
 * 数据库ID
 * GarridorInfra_ $后缀Key
 * <p>
 * 以 GarridorInfra_{userId}_liveRoom_$
 */
@Data
@Builder
public class RedisKey<T> {

    /**
     * The field is final and initialised here, so the builder cannot set it; every key starts with
     * this text.
     */
    private final String FixPrefix = "GarridorInfra";

    private final T id;

    /**
     * hash clot需要，
     * 一般key只绑定一个对象的情况，hashSlotKey的号码是对象描述的 ｜ 当前key可以被一个以上的数据绑定的，需要独立hashSlotKey
     * 默认id
     */
    private final String hashSlotKey;

    @Singular("suffix")
    private final List<String> suffixs;

    @Override
    public String toString() {
        return key();
    }

    public String key() {
        // Redis Cluster hashes only the text inside the braces, so keys sharing a hashSlotKey land
        // in the same slot. Id 42 with suffixes "liveRoom" and "1" gives
        // "GarridorInfra_{42}_liveRoom_1".
        String key = FixPrefix + "_{"+getHashSlotKey()+"}";
        // With no suffixes the key ends at the brace, e.g. "GarridorInfra_{42}".
        if (CollectionUtils.isNotEmpty(suffixs)) {
            return key
                    .concat("_")
                    .concat(String.join("_", suffixs));
        } else {
            return key;
        }
    }

    public String getHashSlotKey() {
        // A blank value such as " " counts as absent. The id is read only in that case.
        return Optional.ofNullable(this.hashSlotKey)
                .filter(StringUtils::isNotBlank)
                .orElseGet(this::id);
    }


    private String id() {
        // Without this guard a null id would become the text "null" and silently share a slot with
        // other keys.
        ErrorException.assertEq(Objects.nonNull(id), "Redis key id can't bes null.");
        return String.valueOf(this.id);
    }

    public static <T> RedisKey<T> build(T id) {
        return RedisKey.<T>builder().id(id).build();
    }

    public static <T> RedisKey<T> build(T id, String... suffix) {
        return RedisKey.<T>builder().id(id).suffixs(Arrays.asList(suffix)).build();
    }

    /**
     * 复制当前对象
     */
    public RedisKeyBuilder<T> toBuilder(){
        RedisKeyBuilder<T> builder = RedisKey.<T>builder()
                .id(this.id)
                .hashSlotKey(this.hashSlotKey);
        // Skipping a null list leaves the copy with no suffixes.
        if(this.suffixs != null){
            builder.suffixs(this.suffixs);
        }
        return builder;
    }

}
