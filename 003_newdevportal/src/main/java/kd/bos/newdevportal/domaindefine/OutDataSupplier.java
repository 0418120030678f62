/*
 * One abstract method with three inputs makes it a lambda target.
 */
package kd.bos.newdevportal.domaindefine;

/**
 * 外部数据提供者：按过滤条件、实体类型和排序给出列表的外部行
 */
@FunctionalInterface
public interface OutDataSupplier<T, U, V, R> {

    R apply(T t, U u, V v);
}
