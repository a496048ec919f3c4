package net.raltaren.system;

/**
 * プレースホルダー用クラス
 * 
 */
class Placeholder {
}
