package com.garridor.infra.infrastructure.service.redis;

import com.garridor.infra.infrastructure.common.GsonUtils;
import com.garridor.infra.infrastructure.vo.redis.RedisKey;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Redis 缓存与锁, 值以 JSON 保存
 */
@Service
public class RedisService {

    private final StringRedisTemplate redisTemplate;

    public RedisService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void set(RedisKey<?> key, Object value, Duration duration) {
        redisTemplate.opsForValue().set(key.key(), GsonUtils.gson.toJson(value), duration);
    }

    /**
     * Only the keys found are returned.
     */
    public <T> List<T> get(List<RedisKey<String>> keys, Class<T> clazz) {
        List<String> values = redisTemplate.opsForValue().multiGet(keys.stream().map(RedisKey::key).collect(Collectors.toList()));
        return values.stream().filter(Objects::nonNull).map(value -> GsonUtils.gson.fromJson(value, clazz)).collect(Collectors.toList());
    }

    /**
     * Takes the lock of the key, trying again once a second up to retryTimes times.
     */
    public boolean lock(RedisKey<?> key, Duration duration, int retryTimes) {
        for (int i = 0; ; i++) {
            if (Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(lockKey(key), "1", duration))) {
                return true;
            }
            if (i >= retryTimes) {
                return false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public void unlock(RedisKey<?> key) {
        redisTemplate.delete(lockKey(key));
    }

    /**
     * The lock lives beside the cache entry of the same key, not on it.
     */
    private String lockKey(RedisKey<?> key) {
        return key.toBuilder().suffix("lock").build().key();
    }
}
