/*
 * Wraps MyBatis executor update and query calls to keep field text in step with a remote
 * translation service reached through Dubbo generic calls. Before an update, it scans the
 * parameter objects for serialize-marked fields, builds key/text pairs and sends them with the
 * configured languages to translateAndSaveV2. After a query, it scans the returned rows for
 * deserialize-marked fields and fetches messages for their keys in the caller's locale language
 * via getByKeys. It then writes any text it finds back into those same objects. I18nFieldInfo
 * binds one field to its owner object, its annotation and any companion fields. Failures in either
 * phase are logged and do not stop the database call.
 */
package com.garridor.infra.i18n;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garridor.common.util.context.GarridorContext;
import com.garridor.common.util.result.Result;
import com.garridor.infra.facade.request.TranslateAndSaveRequest;
import com.garridor.infra.facade.response.GetMessageResp;
import com.garridor.infra.factory.GenericServiceFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.rpc.service.GenericService;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Covers update and both query overloads. The handlers tell calls apart by method name alone, so
 * both query signatures share one path, and only update triggers translation saving.
 */
@Intercepts({
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
})
public class I18nMybatisInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(I18nMybatisInterceptor.class);

    // Target languages, passed unchanged as the first list argument of translateAndSaveV2. Reads
    // do not use them; there the caller's locale picks the language.
    private final List<String> languages;

    private final GenericServiceFactory genericServiceFactory;

    // Gson instances are thread-safe, so one instance serves all intercepted calls.
    private final Gson gson = new Gson();

    public I18nMybatisInterceptor(final List<String> languages, final GenericServiceFactory genericServiceFactory) {
        this.languages = languages;
        this.genericServiceFactory = genericServiceFactory;
    }

    @Override
    public Object intercept(final Invocation invocation) throws Throwable {
        log.info("I18nMybatisInterceptor intercept: {}", invocation.getMethod().getName());

        // Runs before proceed so the parameter values are read before the statement executes. Its
        // own failures are caught inside it and do not block the write.
        upsertHandle(invocation);

        Object result = null;
        try {
            result = invocation.proceed();
        } finally {
            // Placed in finally so it also runs when proceed throws. Result is then still null, so
            // queryHandle returns at once and the original exception propagates. Otherwise the
            // fields are rewritten in place on the very objects returned below.
            queryHandle(invocation, result);
            log.info("I18nMybatisInterceptor intercept result: {}", result);
        }

        return result;
    }

    private void queryHandle(final Invocation invocation, final Object result) {
        try {
            // Only query calls with a non-null result are processed; update calls are skipped by
            // name before any inspection.
            if (!invocation.getMethod().getName().equals("query") || Objects.isNull(result)) {
                return;
            }

            // 收集所有国际化字段信息
            List<I18nFieldInfo> i18nFieldInfos = new LinkedList<>();
            // Only Collection and Map results are scanned, one level deep, and a Map contributes
            // only its values. Any other result type yields no field infos and so no translation.
            if (result instanceof Collection) {
                for (Object o : ((Collection<?>) result)) {
                    getI18nFields(o)
                            .stream()
                            .filter(I18nFieldInfo::isDeserialize)
                            .forEach(i18nFieldInfos::add);
                }
            } else if (result instanceof Map) {
                for (Object o : ((Map<?, ?>) result).values()) {
                    getI18nFields(o)
                            .stream()
                            .filter(I18nFieldInfo::isDeserialize)
                            .forEach(i18nFieldInfos::add);
                }
            }

            // 获取国际化文本
            List<String> texts = i18nFieldInfos.stream().map(I18nFieldInfo::getFieldFullTexts).flatMap(Collection::stream).distinct().collect(Collectors.toList());
            // Keys from every row are gathered and deduplicated first so one getByKeys call serves
            // the whole result. For example, two rows whose code is "A1" under prefix "c." ask for
            // "c.A1" once. Messages with empty text are dropped so they never overwrite anything,
            // and a repeated key keeps the first message.
            Map<String, String> keyMessageMapping = getMessages(texts).stream()
                    .filter(msg -> StringUtils.isNotEmpty(msg.getMessage()))
                    .collect(Collectors.toMap(GetMessageResp::getKey, GetMessageResp::getMessage, (k1, k2) -> k1));

            // 替换所有国际化字段
            for (I18nFieldInfo i18nFieldInfo : i18nFieldInfos) {
                // With companions, the annotated field's value is only the lookup suffix. With
                // code="A1" and a companion name under prefix "n.", the lookup is "n.A1" and the
                // text goes into name, while code keeps its value.
                if (i18nFieldInfo.isWithField()) {
                    // 字段值为空时没有对应的国际化文本
                    if (StringUtils.isEmpty(i18nFieldInfo.getFieldText())) {
                        // A field with no value asked for no key in this row, so there is nothing
                        // to look up.
                        continue;
                    }
                    for (I18nFieldInfo withI18nField : i18nFieldInfo.getWithField()) {
                        String withValue = keyMessageMapping.get(withI18nField.getPrefix().concat(i18nFieldInfo.getFieldText()));
                        if (StringUtils.isNotEmpty(withValue)) {
                            withI18nField.setText(withValue);
                        }
                    }
                } else {
                    // Without companions the field translates itself under its own prefix plus
                    // value. A missing or empty message leaves the value as read from the
                    // database.
                    String value = keyMessageMapping.get(i18nFieldInfo.getFieldFullText());
                    if (StringUtils.isNotEmpty(value)) {
                        i18nFieldInfo.setText(value);
                    }
                }
            }
        } catch (Throwable ex) {
            log.warn("I18nMybatisInterceptor queryHandle error", ex);
        }
    }

    // Collects serialize-marked fields from the update parameter and hands them to
    // translateAndSave. Every failure is logged and swallowed so the update still runs.
    private void upsertHandle(final Invocation invocation) {
        try {
            if (!invocation.getMethod().getName().equals("update")) {
                return;
            }

            Object[] args = invocation.getArgs();
            // Guards the read of args[1], the mapper parameter object.
            if (args.length < 2) {
                return;
            }

            Object param = args[1];
            if (Objects.isNull(param)) {
                return;
            }

            List<I18nFieldInfo> i18nFieldInfos = new LinkedList<>();
            // A MyBatis ParamMap holds each argument under more than one name, so distinct drops
            // repeated references and the same object is not sent twice. Collection and Map
            // arguments are opened one level so their elements are scanned individually.
            if (param instanceof MapperMethod.ParamMap) {
                MapperMethod.ParamMap<?> paramMap = (MapperMethod.ParamMap<?>) param;
                paramMap.values()
                        .stream()
                        .distinct()
                        .flatMap(obj -> {
                            if (obj instanceof Collection) {
                                return ((Collection<?>) obj).stream();
                            }
                            if (obj instanceof Map) {
                                return ((Map<?, ?>) obj).values().stream();
                            }
                            return Stream.of(obj);
                        })
                        .map(this::getI18nFields)
                        .flatMap(Collection::stream)
                        .filter(I18nFieldInfo::isSerialize)
                        .forEach(i18nFieldInfos::add);

            } else {
                // Any other parameter is scanned as a single object. If it is itself a Collection
                // or Map, its class is inspected, not its elements.
                getI18nFields(param)
                        .stream()
                        .filter(I18nFieldInfo::isSerialize)
                        .forEach(i18nFieldInfos::add);
            }

            // Called even with an empty list; translateAndSave returns early in that case.
            translateAndSave(i18nFieldInfos);
        } catch (Throwable ex) {
            log.warn("I18nMybatisInterceptor upsertHandle error", ex);
        }
    }

    // Walks the object's class and superclasses, building one info per annotated field with its
    // from and with companions resolved on the same object. A failure part way through is logged,
    // and the infos built so far are returned.
    private List<I18nFieldInfo> getI18nFields(Object object) {
        if (Objects.isNull(object)) {
            return Collections.emptyList();
        }

        List<I18nFieldInfo> result = new ArrayList<>();
        try {
            Class<?> aClass = object.getClass();
            List<Field> declaredFields = getDeclaredField(aClass);
            for (Field field : declaredFields) {
                if (!field.isAnnotationPresent(I18nField.class)) {
                    continue;
                }

                I18nField i18nField = field.getAnnotation(I18nField.class);

                // StringUtils.split gives an empty array for the empty default and skips empty
                // tokens, so "name,,desc" yields two names. Tokens are not trimmed. Names not
                // found on the class give null and are dropped.
                List<I18nFieldInfo> fromFields = Arrays.stream(StringUtils.split(i18nField.serializeFromField(), ","))
                        .map(fieldName -> getI18nField(fieldName, object))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                List<I18nFieldInfo> withFields = Arrays.stream(StringUtils.split(i18nField.deserializeWithField(), ","))
                        .map(fieldName -> getI18nField(fieldName, object))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                result.add(
                        I18nFieldInfo.builder()
                                .i18nField(i18nField)
                                .field(field)
                                .object(object)
                                .fromField(fromFields)
                                .withField(withFields)
                                .build()
                );
            }
        } catch (Throwable ex) {
            log.warn("I18nMybatisInterceptor getI18nFields error", ex);
        }

        return result;
    }

    // A companion may carry no I18nField. Its info then has a null annotation, which getPrefix
    // turns into "".
    private I18nFieldInfo getI18nField(String fieldName, Object object) {
        Field field = getDeclaredField(fieldName, object.getClass());
        I18nField i18nField = null;
        if (Objects.isNull(field)) {
            return null;
        } else if (field.isAnnotationPresent(I18nField.class)) {
            i18nField = field.getAnnotation(I18nField.class);
        }

        return I18nFieldInfo.builder().field(field).i18nField(i18nField).object(object).build();
    }

    // Subclass fields come first, then each superclass up to Object, where the null superclass
    // ends the recursion. A name declared in both a class and its parent appears twice, and both
    // copies are processed if annotated.
    private List<Field> getDeclaredField(Class<?> aClass) {
        if (Objects.isNull(aClass)) {
            return Collections.emptyList();
        }

        List<Field> fields = new LinkedList<>(Arrays.asList(aClass.getDeclaredFields()));
        fields.addAll(getDeclaredField(aClass.getSuperclass()));
        return fields;
    }

    // Tries the class, then each superclass in turn. The warning is logged only once the search
    // reaches a class with no superclass.
    private Field getDeclaredField(String name, Class<?> aClass) {
        try {
            if (StringUtils.isEmpty(name)) {
                return null;
            }

            return aClass.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            if (Objects.nonNull(aClass.getSuperclass())) {
                return getDeclaredField(name, aClass.getSuperclass());
            }

            log.warn("未在「{}」类中找到字段「{}」", aClass.getName(), name);
            return null;
        }
    }

    // Expands each field, or each of its from-companions, into one key/text request. It sends the
    // whole batch with the language list in one synchronous generic call. The reply is only
    // logged, and errors are logged at info level and swallowed.
    private void translateAndSave(List<I18nFieldInfo> fieldInfos) {
        try {
            if (CollectionUtils.isEmpty(fieldInfos)) {
                return;
            }

            // An empty field, or an empty from-field, has no text to translate and is left alone.
            List<TranslateAndSaveRequest> params = fieldInfos
                    .stream()
                    .filter(info -> StringUtils.isNotEmpty(info.getFieldText()))
                    .flatMap(info -> {
                        List<TranslateAndSaveRequest> request = new ArrayList<>();
                        // With from-companions, the annotated field's value forms the key and each
                        // companion supplies the source text. For example, code="A1" with
                        // companion name="Red" under prefix "n." sends key "n.A1" with text "Red".
                        if (info.isFromField()) {
                            for (I18nFieldInfo i18nFieldInfo : info.getFromField()) {
                                TranslateAndSaveRequest req = new TranslateAndSaveRequest();
                                req.setKey(i18nFieldInfo.getPrefix().concat(info.getFieldText()));
                                req.setText(i18nFieldInfo.getFieldText());
                                request.add(req);
                            }
                        } else {
                            // Otherwise the field is its own source: the key is its prefix plus
                            // value, and the text is the value itself.
                            TranslateAndSaveRequest req = new TranslateAndSaveRequest();
                            req.setKey(info.getFieldFullText());
                            req.setText(info.getFieldText());
                            request.add(req);
                        }
                        // Requests with empty text, such as a from-companion holding no value, are
                        // filtered out after expansion. params may end up empty, and the remote
                        // call is still made.
                        return request.stream();
                    })
                    .filter(req -> StringUtils.isNotEmpty(req.getText()))
                    .collect(Collectors.toList());

            // Passing false asks for a synchronous reference so $invoke returns the reply. The
            // factory caches by interface name, so this flag applies only when this interface's
            // reference is first created.
            GenericService genericService = genericServiceFactory.getGenericService("com.garridor.infra.facade.I18nFacade", false);
            // Generic invocation needs the parameter type names spelled out, because no interface
            // class is loaded; both arguments are plain lists.
            Object result = genericService.$invoke("translateAndSaveV2",
                    new String[]{"java.util.List", "java.util.List"},
                    new Object[]{languages, params});

            log.info("I18nMybatisInterceptor translate result: {}", gson.toJson(result));

        } catch (Throwable ex) {
            log.info("I18nMybatisInterceptor translate error", ex);
        }
    }


    // Fetches messages for the keys in the current locale's language. Any failure, such as a
    // missing locale or reply, yields an empty list, which leaves every field unchanged.
    private List<GetMessageResp> getMessages(List<String> texts) {
        try {
            if (CollectionUtils.isEmpty(texts)) {
                return Collections.emptyList();
            }

            // Only the language part is sent, so a locale of en_US asks for "en".
            Locale locale = GarridorContext.getLocale();
            GenericService genericService = genericServiceFactory.getGenericService("com.garridor.infra.facade.I18nFacade", false);

            Object resultObj = genericService.$invoke("getByKeys",
                    new String[]{"java.lang.String", "java.util.List"},
                    new Object[]{locale.getLanguage(), texts});

            // The generic reply arrives as maps, so it is written to JSON and read back as a typed
            // Result. A null reply parses to null, and getData then throws into the catch.
            Result<List<GetMessageResp>> result = gson.fromJson(gson.toJson(resultObj), new TypeToken<Result<List<GetMessageResp>>>() {
            }.getType());

            return Optional.ofNullable(result.getData()).orElseGet(Collections::emptyList);
        } catch (Throwable ex) {
            log.info("I18nMybatisInterceptor translate error", ex);
        }

        return Collections.emptyList();
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }


    // Couples one reflected field with the object that owns it. Values are read live on each call,
    // not cached, so a read after setText sees the new text.
    private static class I18nFieldInfo {
        private final Field field;
        private final Object object;
        private final I18nField i18nField;
        private final List<I18nFieldInfo> fromField;
        private final List<I18nFieldInfo> withField;

        /**
         * isSerialize and isDeserialize dereference the annotation without a null check. They are
         * called only on infos from getI18nFields, which are always built from annotated fields.
         */
        public boolean isSerialize() {
            return i18nField.serialize();
        }

        public boolean isFromField() {
            return CollectionUtils.isNotEmpty(fromField);
        }

        public boolean isWithField() {
            return CollectionUtils.isNotEmpty(withField);
        }

        public boolean isDeserialize() {
            return i18nField.deserialize();
        }

        /**
         * A null annotation, as on an unannotated companion, gives an empty prefix.
         */
        public String getPrefix() {
            return Optional.ofNullable(i18nField).map(I18nField::prefix).orElse("");
        }

        public List<I18nFieldInfo> getFromField() {
            return Optional.ofNullable(fromField).orElseGet(Collections::emptyList);
        }

        public List<I18nFieldInfo> getWithField() {
            return Optional.ofNullable(withField).orElseGet(Collections::emptyList);
        }

        /**
         * Lists this info first, then its from companions, then its with companions.
         */
        public List<I18nFieldInfo> getFields() {
            return Stream.of(
                            Collections.singletonList(this),
                            getFromField(),
                            getWithField()
                    )
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }

        /**
         * The keys this row needs at query time: one per with-companion prefix, or else the
         * field's own prefix. The set folds companions that share a prefix and does not keep
         * order. Value "A1" with prefixes "n." and "d." gives "n.A1" and "d.A1".
         */
        public List<String> getFieldFullTexts() {
            String fieldText = getFieldText();

            if (StringUtils.isEmpty(fieldText)) {
                return Collections.emptyList();
            }

            Set<String> result = new HashSet<>();

            if (isWithField()) {
                for (I18nFieldInfo i18nFieldInfo : getWithField()) {
                    result.add(i18nFieldInfo.getPrefix().concat(fieldText));
                }
            } else {
                result.add(getPrefix().concat(fieldText));
            }

            return Lists.newArrayList(result);
        }

        /**
         * Prefix plus value, so "c." and "A1" give "c.A1"; the result is empty when the field has
         * no value.
         */
        public String getFieldFullText() {
            return Optional.ofNullable(getFieldText())
                    .filter(StringUtils::isNotEmpty)
                    .map(getPrefix()::concat)
                    .orElse("");
        }

        /**
         * Empty text becomes null, so callers test only one case. Non-String fields are read
         * through String.valueOf, so an Integer 42 yields "42".
         */
        public String getFieldText() {
            return Optional.ofNullable(getValue(field))
                    .filter(StringUtils::isNotEmpty)
                    .orElse(null);
        }

        private String getValue(Field field) {
            try {
                field.setAccessible(true);
                return Optional.ofNullable(field.get(object))
                        .map(String::valueOf)
                        .filter(StringUtils::isNotEmpty)
                        .orElse(null);
            } catch (IllegalAccessException e) {
                log.warn("I18nFieldInfo getText error", e);
                return null;
            }
        }

        /**
         * Writes a String, so only String-typed fields can take the text. For other types the
         * reflective set throws IllegalArgumentException, which this method's catch does not cover
         * and which ends the caller's loop.
         */
        public void setText(String text) {
            setText(field, text);
        }

        private void setText(Field field, String value) {
            try {
                field.setAccessible(true);
                field.set(object, value);
            } catch (IllegalAccessException e) {
                log.warn("I18nFieldInfo setText error", e);
            }
        }


        I18nFieldInfo(final Field field, final Object object, final I18nField i18nField, final List<I18nFieldInfo> fromField, final List<I18nFieldInfo> withField) {
            this.field = field;
            this.object = object;
            this.i18nField = i18nField;
            this.fromField = fromField;
            this.withField = withField;
        }

        public static I18nFieldInfoBuilder builder() {
            return new I18nFieldInfoBuilder();
        }

        public Field getField() {
            return this.field;
        }

        public Object getObject() {
            return this.object;
        }

        public I18nField getI18nField() {
            return this.i18nField;
        }

        /**
         * Hand-written builder in which unset parts stay null. The prefix and companion-list
         * getters turn those nulls into "" and empty lists.
         */
        public static class I18nFieldInfoBuilder {
            private Field field;
            private Object object;
            private I18nField i18nField;
            private List<I18nFieldInfo> fromField;
            private List<I18nFieldInfo> withField;

            I18nFieldInfoBuilder() {
            }

            public I18nFieldInfoBuilder field(final Field field) {
                this.field = field;
                return this;
            }

            public I18nFieldInfoBuilder object(final Object object) {
                this.object = object;
                return this;
            }

            public I18nFieldInfoBuilder i18nField(final I18nField i18nField) {
                this.i18nField = i18nField;
                return this;
            }

            public I18nFieldInfoBuilder fromField(final List<I18nFieldInfo> fromField) {
                this.fromField = fromField;
                return this;
            }

            public I18nFieldInfoBuilder withField(final List<I18nFieldInfo> withField) {
                this.withField = withField;
                return this;
            }

            public I18nFieldInfo build() {
                return new I18nFieldInfo(this.field, this.object, this.i18nField, this.fromField, this.withField);
            }

            @Override
            public String toString() {
                return "I18nMybatisInterceptor.I18nFieldInfo.I18nFieldInfoBuilder(field=" + this.field + ", object=" + this.object + ", i18nField=" + this.i18nField + ", fromField=" + this.fromField + ", withField=" + this.withField + ")";
            }
        }
    }
}
