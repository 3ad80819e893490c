/*
 * MyBatis mapper for i18n_properties that stores translated messages in bulk and reads them back
 * by hashed key for one target language.
 */
package com.garridor.infra.infrastructure.service.mybatis.mapper;

import com.garridor.infra.domain.entity.I18nProperties;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface I18nPropertiesMapper  {
    /**
     * Both SQL strings below concatenate this constant at compile time, so renaming the table
     * changes both queries together.
     */
    String TableName = "i18n_properties";

    /**
     * Expands the whole list into one multi-row INSERT, with one parenthesised tuple per item
     * joined by commas. An unannotated List parameter is exposed to the script as list.
     */
    @Insert("<script>" +
            "insert into " + TableName + "(`source_language`, `target_language`, `key_md5`, `key`, `message`) " +
            "values " +
            "<foreach collection='list' item='item' index='index' separator=','>" +
            "(#{item.sourceLanguage}, #{item.targetLanguage}, #{item.keyMd5}, #{item.key}, #{item.message})" +
            "</foreach>" +
            "</script>")
    int insert(List<I18nProperties> list);

    /**
     * Matches any key_md5 in keyMd5s, restricted to one targetLanguage; for example, two hashes
     * render as in (?, ?).
     */
    @Select("<script>" +
            "select `id`, `source_language`, `target_language`, `key_md5`, `key`, `message` from " + TableName + " where `key_md5` in " +
            "<foreach collection='keyMd5s' item='item' index='index' open='(' separator=',' close=')'>" +
            "#{item}" +
            "</foreach>" +
            " and `target_language` = #{targetLanguage}</script>")
    List<I18nProperties> getByKeyMd5(@Param("targetLanguage") String targetLanguage, @Param("keyMd5s") List<String> keyMd5s);
}
