/*
 * Maps Goods onto the goods table with annotated SQL; insert copies the generated key into id,
 * which selectById queries.
 */
package com.garridor.example;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface GoodsMapper {

    @Insert("insert into goods (name, code, title) values (#{name}, #{code}, #{title})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(Goods goods);

    @Select("select id, name, code, title from goods where id = #{id}")
    Goods selectById(Long id);
}
