/*
 * Stores translated i18n entries in the database and serves them through a Redis cache keyed by
 * the MD5 of each message key plus the target language. Writes check the database, take a short
 * Redis lock on the entry's key and check again before inserting, so callers that race on the same
 * entry do not both insert it. Reads look in Redis first, query the database only for the keys
 * that missed, and write what they find back to the cache. Keys found nowhere are cached briefly
 * as placeholders with an empty message.
 */
package com.garridor.infra.infrastructure.repository;

import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;
import com.garridor.infra.domain.entity.I18nProperties;
import com.garridor.infra.domain.repository.II18nPropertiesRepository;
import com.garridor.infra.infrastructure.service.mybatis.mapper.I18nPropertiesMapper;
import com.garridor.infra.infrastructure.service.redis.RedisService;
import com.garridor.infra.infrastructure.vo.redis.RedisKey;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class I18nPropertiesRepository implements II18nPropertiesRepository {

    private final I18nPropertiesMapper i18nPropertiesMapper;

    private final RedisService redisService;

    public I18nPropertiesRepository(I18nPropertiesMapper i18nPropertiesMapper, RedisService redisService) {
        this.i18nPropertiesMapper = i18nPropertiesMapper;
        this.redisService = redisService;
    }

    @Override
    public void save(List<I18nProperties> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        for (I18nProperties i18nProperties : list) {
            // The lock key is built the same way as the cache key in setCache.
            RedisKey<String> redisKey = RedisKey.build(i18nProperties.getKeyMd5(), "i18n", i18nProperties.getTargetLanguage());
            String targetLanguage = i18nProperties.getTargetLanguage();
            String keyMd5 = i18nProperties.getKeyMd5();

            // This first check, made without the lock, skips entries that already exist without
            // any Redis call.
            I18nProperties i18nPropertiesDB = this.getByKeyMd5(targetLanguage, keyMd5);
            if (Objects.nonNull(i18nPropertiesDB)) {
                continue;
            }

            // The lock lasts at most one second. A caller that cannot get it skips the entry
            // instead of waiting and leaves the insert to the lock holder.
            boolean lock = redisService.lock(redisKey, Duration.ofSeconds(1), 0);
            if (!lock) {
                continue;
            }
            try {
                // Checks again under the lock, because another caller may have inserted the row
                // between the first check and getting the lock.
                i18nPropertiesDB = this.getByKeyMd5(targetLanguage, keyMd5);
                if (Objects.nonNull(i18nPropertiesDB)) {
                    // A continue inside the try still runs the finally block, so the lock is
                    // released on this path too.
                    continue;
                }
                i18nPropertiesMapper.insert(Collections.singletonList(i18nProperties));
                this.setCache(i18nProperties, Duration.ofHours(12));
            } finally {
                redisService.unlock(redisKey);
            }
        }
    }

    @Override
    public List<I18nProperties> getByKeyMd5(String targetLanguage, List<String> keyMd5s) {
        // A null or empty list returns an empty list without a database query.
        if (CollectionUtils.isNotEmpty(keyMd5s)) {
            return i18nPropertiesMapper.getByKeyMd5(targetLanguage, keyMd5s);
        }
        return Collections.emptyList();
    }

    /**
     * Returns the first matching row, or null when there is none.
     */
    private I18nProperties getByKeyMd5(String targetLanguage, String keyMd5) {
        return i18nPropertiesMapper.getByKeyMd5(targetLanguage, Collections.singletonList(keyMd5)).stream()
            .findFirst().orElse(null);
    }

    @Override
    public List<I18nProperties> getByKey(String targetLanguage, Collection<String> keys) {
        if (StringUtils.isEmpty(targetLanguage) || CollectionUtils.isEmpty(keys)) {
            return Collections.emptyList();
        }
        // The HashSet drops duplicate keys. The result has one entry per distinct key, in the
        // set's iteration order rather than the caller's order.
        Set<String> distinctKeys = Sets.newHashSet(keys);
        // Hex MD5 of the UTF-8 key, the same form getCache and the stored keyMd5 use.
        List<String> keysMd5s = distinctKeys.stream()
            .distinct()
            .map(key -> Hashing.md5().hashString(key, Charsets.UTF_8).toString())
            .collect(Collectors.toList());

        // The peek removes each cache hit's MD5 from keysMd5s, so the database query below asks
        // only for misses. For example, with keys a, b and c and only b cached, the database is
        // queried for md5(a) and md5(c).
        Map<String, I18nProperties> i18nPropertiesCache =
            this.getCache(targetLanguage, distinctKeys).stream()
            .peek(i18nProperties -> keysMd5s.remove(i18nProperties.getKeyMd5()))
            .collect(Collectors.toMap(I18nProperties::getKey, Function.identity()));

        // If the database returns two rows for one key, the merge function keeps the first.
        Map<String, I18nProperties> i18nPropertiesDB = this.getByKeyMd5(targetLanguage, keysMd5s).stream()
            .collect(Collectors.toMap(I18nProperties::getKey, Function.identity(), (k1, k2) -> k1));

        List<I18nProperties> result = new LinkedList<>();
        for (String key : distinctKeys) {
            I18nProperties i18nProperties;
            if (i18nPropertiesCache.containsKey(key)) {
                i18nProperties = i18nPropertiesCache.get(key);
            } else if (i18nPropertiesDB.containsKey(key)) {
                i18nProperties = i18nPropertiesDB.get(key);
                this.setCache(i18nProperties, Duration.ofHours(12));
            } else {
                i18nProperties = new I18nProperties();
                i18nProperties.setKey(key);
                i18nProperties.setTargetLanguage(targetLanguage);
                i18nProperties.setMessage("");
                this.setCache(i18nProperties, Duration.ofSeconds(10));
            }
            result.add(i18nProperties);
        }

        return result;
    }

    /**
     * Builds Redis keys in the same md5, "i18n", language form as setCache, so lookups find
     * entries written there.
     */
    private List<I18nProperties> getCache(String targetLanguage, Collection<String> keys) {
        List<RedisKey<String>> redisKeys = keys.stream()
            .map(key -> Hashing.md5().hashString(key, Charsets.UTF_8).toString())
            .map(keyMd5 -> RedisKey.build(keyMd5, "i18n", targetLanguage))
            .collect(Collectors.toList());

        return redisService.get(redisKeys, I18nProperties.class);
    }

    private void setCache(I18nProperties i18nProperties, Duration duration) {
        RedisKey<String> redisKey = RedisKey.build(i18nProperties.getKeyMd5(), "i18n", i18nProperties.getTargetLanguage());
        redisService.set(redisKey, i18nProperties, duration);
    }
}
